package flipboard.app

import android.app.Application
import flipboard.core.R
import flipboard.service.FlipboardManager

/** Creates the app's core when the process starts. */
class FlipboardApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        FlipboardManager.instance = FlipboardManager(this, getString(R.string.content_server_url), getString(R.string.signed_in_uid))
    }
}
