/*
 * Sends an item's like, flip and commentary requests to the content server, giving the current
 * user's uid where the call takes one. All three pass through one private helper, which moves the
 * answer to the main thread and writes any commentary it carries into the item. A failed call is
 * dropped, and the item keeps its old commentary.
 */
@file:JvmName("SocialActions")

package flipboard.service

import flipboard.model.FeedItem
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable

/** The service an item's likes, comments and shares go to: its original's. */
fun actionServiceName(item: FeedItem): String? = item.findOriginal().socialServiceName()

/** Likes or unlikes the item on the server; the item then takes the server's commentary. */
fun likeItem(item: FeedItem, section: Section, like: Boolean) {
    val manager = FlipboardManager.instance
    manager.flapClient.api.like(manager.user.uid, item.id, section.remoteId, like).updates(item)
}

/** Adds the item to the magazine on the server; the item then takes the server's commentary. */
fun flipItem(item: FeedItem, magazine: Section) {
    val manager = FlipboardManager.instance
    manager.flapClient.api.flip(manager.user.uid, item.id, magazine.remoteId).updates(item)
}

private fun Observable<CommentaryResponse>.updates(item: FeedItem) {
    observeOn(AndroidSchedulers.mainThread()).subscribe({ response -> response.commentary?.let { item.updateCommentary(it) } }, {})
}

/** Asks the server for the item's commentary; the item then takes it. */
fun refreshCommentary(item: FeedItem) {
    FlipboardManager.instance.flapClient.api.getCommentary(item.id).updates(item)
}
