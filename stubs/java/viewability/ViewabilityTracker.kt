// Stand-in for the open measurement SDK's viewability tracker of web ads, which can't be had
// here: it measures nothing.
package viewability

import android.webkit.WebView

class ViewabilityTracker private constructor() {
    fun pause() {}

    fun resume() {}

    fun stop() {}

    companion object {
        fun create(webView: WebView) = ViewabilityTracker()
    }
}
