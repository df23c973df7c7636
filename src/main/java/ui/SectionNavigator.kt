/*
 * Opens a page inside the app. openWebPage packs the title, URL and origin into an intent, and
 * WebPageActivity unpacks them to build its screen, so the extra keys must match on both sides.
 */
package ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import flipboard.activities.FlipboardActivity

object SectionNavigator {
    /** Opens the page in the app's web page screen, under the title. */
    @JvmStatic
    fun openWebPage(context: Context, title: String, url: String?, navFrom: String) {
        // A null URL is sent as it is, and the page screen then loads nothing.
        context.startActivity(Intent(context, WebPageActivity::class.java)
                .putExtra("extra_title", title)
                .putExtra("extra_url", url)
                .putExtra("extra_nav_from", navFrom))
    }
}

/** A web page in the app: a toolbar with its title over Android's WebView, whose links stay in it. */
class WebPageActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val toolbar = Toolbar(this).apply { title = intent.getStringExtra("extra_title") }
        val page = WebView(this).apply { webViewClient = WebViewClient() }
        intent.getStringExtra("extra_url")?.let(page::loadUrl)
        // The toolbar sits above the page in a vertical layout, and it is in the view tree before
        // the toolbar helpers below run.
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(toolbar)
            addView(page)
        })
        setupToolbar(true)
        attachToolbar(toolbar)
    }
}
