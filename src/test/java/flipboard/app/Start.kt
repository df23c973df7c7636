/*
 * Works as a runner rather than an assertion test: it starts the content server, lets the launcher
 * hand off to the first section, and waits for the feed. It then renders the window into a PNG and
 * prints the texts it shows. NATIVE graphics mode makes draw produce real pixels, and the
 * qualifiers fix the screen size the bitmap is taken at. The server is stopped in finally even if
 * a wait or the write fails.
 */
package flipboard.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import flipboard.activities.SectionActivity
import flipboard.core.R
import flipboard.testing.idleUntil
import flipboard.testing.shownTexts
import flipboard.testing.startServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app under Robolectric against the stand-in content server: the launcher opens the
 * user's first section; once its first load is done, prints what the screen shows and saves a
 * screenshot to target/start-screenshot.png. Run with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class Start {
    @Test
    fun start() {
        val server = startServer()
        try {
            val launcher = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
            idleUntil { launcher.isFinishing }
            // The launcher's recorded next intent is the section screen's, and setup runs that
            // screen through resume.
            val activity = Robolectric.buildActivity(SectionActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
            idleUntil { activity.findViewById<View>(R.id.section_feed) != null }
            val root = activity.window.decorView
            // The decor view was laid out at the configured screen size, so its width and height
            // size the bitmap; PNG is lossless, so the quality of 100 has no effect.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // The path is relative to the process's working directory.
            val file = File("target/start-screenshot.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen shows:")
            shownTexts(root).forEach { println("  $it") }
            println("Screenshot: ${file.absolutePath}")
        } finally {
            server.stop()
        }
    }
}
