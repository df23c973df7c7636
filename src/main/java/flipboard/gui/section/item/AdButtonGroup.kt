/*
 * Adds both buttons at construction. bind sets the action button's text and both click handlers,
 * and setVideoInfo supplies the ad those handlers read.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout
import ads.AdClickHandler
import flipboard.core.R
import flipboard.model.Ad
import flipboard.service.AdTracking
import flipboard.service.Section

/** A display ad's buttons: its call to action, which opens its link, and the play button of its video. */
class AdButtonGroup(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val actionButton = Button(context).also { addView(it) }
    private val videoButton = Button(context).also {
        it.setText(R.string.ad_watch_video)
        addView(it)
    }
    private var ad: Ad? = null

    /**
     * The handlers read ad when tapped, not when bound, so bind and setVideoInfo may come in
     * either order. Until setVideoInfo runs, the video button does nothing and the action passes a
     * null ad.
     */
    fun bind(section: Section, info: Ad.ButtonInfo, clickTrackingUrls: List<String>?) {
        actionButton.text = info.text
        actionButton.setOnClickListener {
            AdTracking.openLink(context, section, ad, info.click_url)
            AdTracking.trackClick(clickTrackingUrls, ad)
        }
        videoButton.setOnClickListener { ad?.video_info?.let { AdClickHandler.playVideo(context, it, section) } }
    }

    /** The ad whose video the play button plays; shown only when it has one. */
    fun setVideoInfo(ad: Ad) {
        this.ad = ad
        videoButton.visibility = if (ad.video_info?.url != null) VISIBLE else GONE
    }
}
