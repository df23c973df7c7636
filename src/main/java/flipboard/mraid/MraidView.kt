/*
 * Hosts an MRAID ad inside a full-size WebView and bridges the ad's JavaScript calls to Kotlin
 * callbacks. loadScript enables JavaScript, registers the Bridge under the name mraidBridge and
 * loads the ad wrapped in a page whose head script defines window.mraid on top of that bridge.
 * Each bridged call except supports is posted to the main thread before it runs the matching
 * callback. The expanded flag, shared by expand and close, makes each expand or close callback
 * fire once per change of state. setSupportedFeatures decides whether tel and sms links reach
 * their own callbacks or the browser one.
 */
package flipboard.mraid

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

/**
 * Shows an MRAID ad's HTML in a WebView, giving the ad the `mraid` object it calls (open, expand,
 * close, playVideo, supports); each call reaches the callback set here.
 */
class MraidView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    /** The native features an ad may ask for, by their MRAID names. */
    enum class Feature(val key: String) { TEL("tel"), SMS("sms") }

    val webView = WebView(context).also { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }
    var userAgentFormatter: ((String) -> String)? = null
    var mraidNativeFeatureOpenBrowser: ((String) -> Unit)? = null
    var mraidNativeFeatureCallTel: ((String) -> Unit)? = null
    var mraidNativeFeatureSendSms: ((String) -> Unit)? = null
    var mraidNativeFeaturePlayVideo: ((String) -> Unit)? = null
    var mraidViewLoaded: (() -> Unit)? = null
    var mraidViewExpanded: (() -> Unit)? = null
    var mraidViewClosed: (() -> Unit)? = null
    /**
     * Empty until setSupportedFeatures is called, so supports answers false and tel or sms links
     * go to the browser callback.
     */
    private var features = emptyList<Feature>()
    private var expanded = false

    fun setSupportedFeatures(features: List<Feature>) {
        this.features = features
    }

    /**
     * Loads the ad's HTML after the `mraid` object. No measurement script is added: a pre-embedded
     * ad carries its own.
     */
    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    fun loadScript(script: String, preembedded: Boolean) {
        webView.settings.javaScriptEnabled = true
        // The formatter receives the WebView's current user agent and its result replaces it; with
        // no formatter the default stays.
        userAgentFormatter?.let { webView.settings.userAgentString = it(webView.settings.userAgentString) }
        // Registered before the page loads, so the head script's mraidBridge calls find it.
        webView.addJavascriptInterface(Bridge(), "mraidBridge")
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                mraidViewLoaded?.invoke()
            }
        }
        // The mraid object is defined in the head, ahead of the ad's markup in the body, so the
        // ad's own scripts can call it as they run.
        val html = "<html><head><script>$MRAID_JS</script></head><body style=\"margin:0\">$script</body></html>"
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }

    /** Collapses an expanded ad. */
    fun close() {
        if (expanded) {
            expanded = false
            mraidViewClosed?.invoke()
        }
    }

    fun pause() = webView.onPause()

    /** What the ad's `mraid` calls reach; WebView calls it off the main thread. */
    inner class Bridge {
        @JavascriptInterface
        fun open(url: String) = post {
            when {
                url.startsWith("tel:") && Feature.TEL in features -> mraidNativeFeatureCallTel?.invoke(url)
                url.startsWith("sms:") && Feature.SMS in features -> mraidNativeFeatureSendSms?.invoke(url)
                else -> mraidNativeFeatureOpenBrowser?.invoke(url)
            }
        }

        @JavascriptInterface
        fun playVideo(url: String) = post { mraidNativeFeaturePlayVideo?.invoke(url) }

        @JavascriptInterface
        fun expand() = post {
            if (!expanded) {
                expanded = true
                mraidViewExpanded?.invoke()
            }
        }

        @JavascriptInterface
        fun close() = post { this@MraidView.close() }

        @JavascriptInterface
        fun supports(feature: String) = features.any { it.key == feature }
    }

    private companion object {
        const val MRAID_JS = "window.mraid={open:function(u){mraidBridge.open(u)},playVideo:function(u){mraidBridge.playVideo(u)}," +
                "expand:function(){mraidBridge.expand()},close:function(){mraidBridge.close()},supports:function(f){return mraidBridge.supports(f)}};"
    }
}
