/*
 * Builds the user agent string that marks the app's web views.
 */
package app.location

object UserAgents {
    /** The web view's user agent, marked as the app's. */
    fun formatFlipboardAndroidUserAgent(userAgent: String): String = "$userAgent FlipboardAndroid"
}
