/*
 * Covers MovieDrawable: the frames it picks from elapsed time, the drawable the image loader gives
 * FLMediaView for a GIF, and a movie of zero length. ShadowMovie replaces Movie for the test
 * class, reading just enough of the GIF bytes. It records every setTime call, so timesSetDrawing
 * can return the times the drawable asked for after each draw.
 */
package flipboard.gui

import android.graphics.Canvas
import android.graphics.Movie
import android.os.SystemClock
import flipboard.core.R
import flipboard.testing.app
import flipboard.testing.idleUntil
import flipboard.testing.startServer
import flipboard.util.ImageLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers

/** Stands in for the host's GIF decoder, which Robolectric lacks: reads size and frame delays (1/100 s). */
@Implements(Movie::class)
class ShadowMovie {
    private lateinit var gif: ByteArray
    val times = mutableListOf<Int>()

    /**
     * Little-endian: the byte at `at` is the low half and the next byte the high half, each masked
     * to 0..255 first because Kotlin bytes are signed.
     */
    private fun u16(at: Int) = (gif[at].toInt() and 0xff) or (gif[at + 1].toInt() and 0xff shl 8)

    @Implementation fun width() = u16(6)
    @Implementation fun height() = u16(8)
    /**
     * Sums the 16-bit delay four bytes after each 0x21 0xF9 pair, times 10 for milliseconds;
     * stopping 5 short of the end keeps it+5 inside the array.
     */
    @Implementation fun duration() = (0 until gif.size - 5).filter { gif[it] == 0x21.toByte() && gif[it + 1] == 0xF9.toByte() }.sumOf { 10 * u16(it + 4) }
    @Implementation fun setTime(time: Int) = times.add(time)

    companion object {
        // JvmStatic so Robolectric can match the static Movie method; the Movie is built through
        // its long constructor, and its shadow keeps a copy of just the given slice.
        @JvmStatic @Implementation
        fun decodeByteArray(data: ByteArray, offset: Int, length: Int): Movie =
                Shadow.newInstance(Movie::class.java, arrayOf(Long::class.javaPrimitiveType), arrayOf(1L))
                        .also { Shadow.extract<ShadowMovie>(it).gif = data.copyOfRange(offset, offset + length) }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMovie::class])
class MovieDrawableTest {
    /** Draws, then again after each wait; returns the movie's times. */
    private fun timesSetDrawing(drawable: MovieDrawable, vararg waitsMs: Long): List<Int> {
        drawable.draw(Canvas())
        waitsMs.forEach { SystemClock.sleep(it); drawable.draw(Canvas()) }
        // Reads the drawable's private movie field to reach its shadow's recorded times.
        return Shadow.extract<ShadowMovie>(ReflectionHelpers.getField<Movie>(drawable, "movie")).times
    }

    @Test
    fun gifInTheMediaViewAdvancesItsFrames() {
        val server = startServer()
        val view = FLMediaView(app)
        try {
            // The loader fetches the GIF from the content server; stopping the server once the
            // drawable is set is fine because drawing needs no network.
            ImageLoader.with(app).load(app.getString(R.string.content_server_url) + "media/spinner.gif").into(view)
            idleUntil { view.drawable is MovieDrawable }
        } finally {
            server.stop()
        }
        // Two frames of 100 ms: the first draw only notes the time, 250 ms wrap to 50.
        assertEquals(listOf(150, 50), timesSetDrawing(view.drawable as MovieDrawable, 150, 100))
    }

    @Test
    fun movieOfZeroDurationStaysOnItsFrameAndNeverRuns() {
        // A still: 4 x 4 px, no delays.
        val still = MovieDrawable(Movie.decodeByteArray(ByteArray(16).apply { this[6] = 4; this[8] = 4 }, 0, 16))
        still.start()
        // With a duration of 0 the drawable never calls setTime, and start does not leave it
        // running.
        assertEquals(emptyList<Int>(), timesSetDrawing(still, 100))
        assertFalse(still.isRunning)
    }
}
