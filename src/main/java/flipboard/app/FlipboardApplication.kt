/*
 * Builds the single FlipboardManager from string resources for the content server and the
 * signed-in user, and gives Hilt's fragment code an app component.
 */
package flipboard.app

import android.app.Application
import dagger.hilt.android.flags.FragmentGetContextFix
import dagger.hilt.internal.GeneratedComponent
import dagger.hilt.internal.GeneratedComponentManager
import flipboard.core.R
import flipboard.service.FlipboardManager

/** Creates the app's core when the process starts. */
class FlipboardApplication : Application(), GeneratedComponentManager<Any> {
    override fun onCreate() {
        super.onCreate()
        // Set in Application.onCreate, which runs before any activity is created, so
        // LaunchActivity and the screens can read FlipboardManager.instance.
        FlipboardManager.instance = FlipboardManager(this, getString(R.string.content_server_url), getString(R.string.signed_in_uid))
    }

    /** The app's component, asked by Hilt's fragments for their flags: none is bound, so Hilt's defaults hold. */
    override fun generatedComponent(): Any = object : GeneratedComponent, FragmentGetContextFix.FragmentGetContextFixEntryPoint {
        override fun getDisableFragmentGetContextFix() = emptySet<Boolean>()
    }
}
