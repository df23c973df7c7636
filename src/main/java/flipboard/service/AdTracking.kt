package flipboard.service

import android.net.Uri
import flipboard.model.Ad
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.Request

/** Sends an ad's tracking URLs: each is a GET whose answer is ignored. */
object AdTracking {
    private val client = OkHttpClient()

    fun trackClick(urls: List<String>?, ad: Ad?) {
        urls?.forEach { trackUrl(it, ad, false, false) }
    }

    fun trackUrl(url: String, ad: Ad?, isClick: Boolean, isImpression: Boolean) {
        Completable.fromAction { client.newCall(Request.Builder().url(url).build()).execute().close() }
                .subscribeOn(Schedulers.io())
                .subscribe({}, {})
    }

    /** Sends a metric: its URL with the value. */
    fun trackEvent(url: String, value: Long, ad: Ad?, isClick: Boolean, extra: String?, isImpression: Boolean) =
            trackUrl(Uri.parse(url).buildUpon().appendQueryParameter("value", value.toString()).build().toString(), ad, isClick, isImpression)
}
