/*
 * Keeps one MediaPlayer for the current audio item. Pausing and resuming reuse it, while a
 * different item releases it and prepares a new one asynchronously. Each state change goes to
 * every listener with the item's id.
 */
package audio

import android.media.MediaPlayer
import flipboard.model.FeedItem
import flipboard.service.Section
import items.SectionItem

/**
 * Plays one audio item at a time with Android's MediaPlayer, and tells each listener of every
 * change as (item id, playing).
 */
class PlaybackController {
    /**
     * Listeners are called on whatever thread the player's callbacks and the callers use.
     */
    private val listeners = mutableListOf<(String, Boolean) -> Unit>()
    private var player: MediaPlayer? = null
    private var currentId: String? = null
    /**
     * False while prepareAsync is still running. start() is only called once this is true.
     */
    private var prepared = false
    private var playing = false

    fun addListener(listener: (String, Boolean) -> Unit) {
        listeners += listener
    }

    fun removeListener(listener: (String, Boolean) -> Unit) {
        listeners -= listener
    }

    fun isPlaying(item: SectionItem<FeedItem>) = playing && item.itemId() == currentId

    /** Plays the item from where it was paused, or from its start when another was playing. */
    fun play(item: SectionItem<FeedItem>, section: Section) {
        val current = player
        // The same item with a player in hand: a prepared player resumes. An unprepared one is
        // still preparing, and its prepared listener starts it, so nothing more is done here.
        if (current != null && item.itemId() == currentId) {
            if (prepared) {
                current.start()
                changed(true)
            }
            return
        }
        // Releases the previous player, telling listeners it stopped if it was playing, before the
        // new item takes over.
        stop()
        // With no audio URL, the old item has stopped and nothing new plays.
        val url = item.feedItem().audioURL ?: return
        // Set before preparing, so changed() can report this id when playback starts.
        currentId = item.itemId()
        player = MediaPlayer().apply {
            setDataSource(url)
            setOnPreparedListener {
                prepared = true
                it.start()
                changed(true)
            }
            // Completion reports not playing but keeps the player, so a later play of the same
            // item calls start() on it again.
            setOnCompletionListener { changed(false) }
            // Returning true marks the error as handled. stop() has already released the player
            // and reported the stop if it was playing.
            setOnErrorListener { _, _, _ ->
                stop()
                true
            }
            prepareAsync()
        }
    }

    fun pause() {
        if (playing) {
            player?.pause()
            changed(false)
        }
    }

    private fun stop() {
        // Listeners hear false only when something was playing.
        if (playing) changed(false)
        player?.release()
        player = null
        currentId = null
        prepared = false
    }

    private fun changed(nowPlaying: Boolean) {
        playing = nowPlaying
        // Without a current item, the flag changes but no one is told.
        val id = currentId ?: return
        // Iterates over a copy, so a listener may add or remove listeners while being told.
        listeners.toList().forEach { it(id, nowPlaying) }
    }
}
