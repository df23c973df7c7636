/*
 * Fires ad tracking requests without waiting: every public method but openLink ends in trackUrl,
 * which runs one GET on an IO thread and discards the result. trackImpression also flags the ad
 * and announces it on AdManager.adEvents, and openLink hands a URL to the system.
 */
package flipboard.service

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import flipboard.model.Ad
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.Request

/** Sends an ad's tracking URLs: each is a GET whose answer is ignored. */
object AdTracking {
    private val client = OkHttpClient()

    @JvmStatic
    fun trackClick(urls: List<String>?, ad: Ad?) {
        urls?.forEach { trackUrl(it, ad, false, false) }
    }

    fun trackUrl(url: String, ad: Ad?, isClick: Boolean, isImpression: Boolean) {
        // The response is closed to free its connection, and the empty error handler keeps a
        // failed request from reaching RxJava's global error handler.
        Completable.fromAction { client.newCall(Request.Builder().url(url).build()).execute().close() }
                .subscribeOn(Schedulers.io())
                .subscribe({}, {})
    }

    /** Sends the metric's URL, when the ad has one for it. */
    @JvmStatic
    fun trackMetric(value: String?, ad: Ad?, isClick: Boolean, isImpression: Boolean) {
        value?.let { trackUrl(it, ad, isClick, isImpression) }
    }

    enum class Event { IMPRESSION }

    /** Sends the impression's metric and tracking URLs, marks the ad's impression logged and posts the ad to AdManager.adEvents. */
    fun trackImpression(value: String?, event: Event, urls: List<String>?, ad: Ad, view: View) {
        // The flag is set before the bus post, so listeners see the ad already marked.
        ad.impressionLogged = true
        trackMetric(value, ad, false, true)
        urls?.forEach { trackUrl(it, ad, false, true) }
        AdManager.adEvents.post(ad)
    }

    /** Opens the ad's link in the browser. */
    @JvmStatic
    fun openLink(context: Context, section: Section?, ad: Ad?, url: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /** Sends a metric: its URL with the value. */
    fun trackEvent(url: String, value: Long, ad: Ad?, isClick: Boolean, extra: String?, isImpression: Boolean) =
            trackUrl(Uri.parse(url).buildUpon().appendQueryParameter("value", value.toString()).build().toString(), ad, isClick, isImpression)
}
