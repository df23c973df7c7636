/*
 * Keeps the bus that announces ads whose impression was sent, picks the asset to show for a view's
 * size, and sends the viewed metric through AdTracking.
 */
package flipboard.service

import android.net.Uri
import flipboard.model.Ad
import flipboard.util.EventBus
import kotlin.math.abs

/** The ads shown: their chosen assets, their events, their viewed metric. */
object AdManager {
    /** Each ad whose impression was sent. */
    @JvmField
    val adEvents = EventBus<Ad>()

    /** An ad and the asset chosen for the view that shows it. */
    class AdHolder(@JvmField val ad: Ad) {
        @JvmField
        var asset: Ad.Asset? = null

        /** Chooses the asset whose shape (width to height) is closest to the view's. */
        fun selectAsset(width: Int, height: Int) {
            val ratio = width.toFloat() / height
            // For example, a 300 by 250 view has ratio 1.2, so between assets of 300x250 (1.2) and
            // 320x50 (6.4) it picks the first; null or empty assets leave asset null.
            asset = ad.assets?.minByOrNull { abs(it.width.toFloat() / it.height - ratio) }
        }
    }

    /** Sends the viewed metric with how long the ad was seen and, when not null, its impression count. */
    @JvmStatic
    fun trackViewed(url: String, visibleDuration: Long, ad: Ad?, impressions: Int?, isClick: Boolean) {
        val uri = Uri.parse(url).buildUpon().appendQueryParameter("duration", visibleDuration.toString())
        impressions?.let { uri.appendQueryParameter("impressions", it.toString()) }
        AdTracking.trackUrl(uri.build().toString(), ad, isClick, false)
    }
}
