/*
 * Entry screen: once the user loads, it opens the first of the user's sections with "launcher" as
 * the source and closes; a load error just closes it.
 */
package flipboard.app

import android.app.Activity
import android.os.Bundle
import flipboard.activities.SectionActivity
import flipboard.service.FlipboardManager

/** Loads the signed-in user and opens their first section. */
class LaunchActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FlipboardManager.instance.user.load().subscribe({ user ->
            startActivity(SectionActivity.getIntent(this, user.sections.first().remoteId, "launcher", null, null, null, false))
            finish()
        }, { finish() })
    }
}
