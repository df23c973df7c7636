/*
 * Hosts an MRAID ad for a feed item and adds an optional overflow menu button. bind runs once per
 * view: it sizes the ad container from the item, wires the container's native requests to click
 * tracking and activity launches, hooks load, expand and close events, and loads the ad script.
 * onMeasure scales the ad down to fit within the padding, and onLayout centers it and places the
 * overflow button at the end. logImpression and onDetachedFromWindow share the viewability tracker
 * that is created on load.
 */
package flipboard.gui.section.item

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.boards.BoardsHelper
import app.location.AutoPlayController
import app.location.AutoPlayHandler
import app.location.ItemOpener
import app.location.UserAgents
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.AbstractAdTile
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.model.FeedItem
import flipboard.mraid.MraidView
import flipboard.service.AdTracking
import flipboard.service.FlipboardManager
import flipboard.service.Section
import impressions.ImpressionLogger
import viewability.ViewabilityTracker
import kotlin.math.min
import util.ContextColors
import utils.DisplayUtils

class MraidAdView(context: Context) : AbstractAdTile(context), FeedItemView, ImpressionLogger, AutoPlayHandler.Listener {
    private lateinit var contentItem: FeedItem
    /**
     * This holds the scaled ad size from onMeasure, which onLayout uses to center the ad. The tile
     * itself always takes the full measure spec.
     */
    private var measuredWidth: Int = 0
    private var measuredHeight: Int = 0
    /**
     * True for a 1x1 ad, which then fills the tile with no padding.
     */
    private var isTrackingPixel = false
    /**
     * Once set, later bind calls return at once, even when they pass a different item.
     */
    private var bound = false
    private var viewabilityTracker: ViewabilityTracker? = null
    var onMraidViewLoaded: (() -> Unit)? = null
    private val itemSpaceOverflow = bindDimen(R.dimen.item_space_overflow)
    private val mraidView: MraidView by bindView(R.id.mraid_container)
    private val autoPlayHandler = AutoPlayHandler(this)
    private val overflowButton: ImageView = ImageView(context)
    /**
     * Read once at construction, and it decides whether the overflow button is added.
     */
    private val isMraidEnabledFlag = BoardsHelper.isMraidEnabled()

    /**
     * Changing this retints the overflow button at once. The background colour, by contrast, is
     * applied only in bind.
     */
    var lightBackground: Boolean = false
        set(value) {
            overflowButton.imageTintList = ColorStateList.valueOf(
                ContextColors.getColor(
                    context,
                    if (value) R.color.black else R.color.white
                )
            )
            field = value
        }

    init {
        inflate(context, R.layout.item_mraid_ad, this)
        // Top and bottom padding of item_space_overflow. bind removes it for tracking pixels.
        setPadding(0, itemSpaceOverflow.value, 0, itemSpaceOverflow.value)

        if (isMraidEnabledFlag) {
            overflowButton.setImageResource(R.drawable.ic_more_vert)
            overflowButton.layoutParams = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            val padding = context.resources.getDimensionPixelSize(R.dimen.spacing_8)
            overflowButton.setPadding(padding, padding, padding, padding)
            addView(overflowButton)
        }

        // When the flag is off, the button is never added and stays GONE.
        overflowButton.visibility = if (isMraidEnabledFlag) View.VISIBLE else View.GONE
    }

    override fun getItem(): FeedItem {
        return contentItem
    }

    override fun getView(): MraidAdView {
        return this
    }

    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        if (bound) {
            return
        }

        if (item == null) {
            return
        }
        contentItem = item

        if (lightBackground) {
            setBackgroundColor(ContextColors.getAttrColor(context, R.attr.backgroundDefault))
        }

        val adSize = contentItem.size
        if (adSize != null) {
            // An ad size of exactly 1 by 1 marks the item as a tracking pixel.
            isTrackingPixel = adSize.width == 1 && adSize.height == 1

            mraidView.layoutParams.apply {
                // The item's ad size is converted by DisplayUtils.toPixels against the host
                // activity. onMeasure then treats this layout size as the ad's expected size.
                width = DisplayUtils.toPixels(adSize.width, AutoPlayController.activityOf(this@MraidAdView))
                height = DisplayUtils.toPixels(adSize.height, AutoPlayController.activityOf(this@MraidAdView))
            }
        }

        if (isTrackingPixel) {
            setPadding(0, 0, 0, 0)
        }

        mraidView.apply {
            userAgentFormatter = UserAgents::formatFlipboardAndroidUserAgent
            // Only telephone and SMS are declared as supported native features.
            setSupportedFeatures(listOf(MraidView.Feature.TEL, MraidView.Feature.SMS))
            // Each native callback sends click tracking before it acts.
            mraidNativeFeatureOpenBrowser = { url ->
                sendClickTracking()
                AdTracking.openLink(AutoPlayController.activityOf(this@MraidAdView), section, contentItem.flintAd, url)
            }

            mraidNativeFeatureCallTel = { url ->
                sendClickTracking()
                AutoPlayController.activityOf(this@MraidAdView).startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(url)))
            }

            mraidNativeFeatureSendSms = { url ->
                sendClickTracking()
                AutoPlayController.activityOf(this@MraidAdView).startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse(url)))
            }

            // Builds a throwaway video FeedItem whose id and source are the URL and whose creation
            // time is now, then opens it.
            mraidNativeFeaturePlayVideo = { url ->
                sendClickTracking()
                ItemOpener.open(AutoPlayController.activityOf(this@MraidAdView), FeedItem().apply {
                    id = url
                    sourceURL = url
                    type = "video"
                    dateCreated = System.currentTimeMillis()
                }, "layout")
            }


            // One instance per bind, so expand adds the same listener that close removes.
            // onBackPressed closes the MRAID view and reports the press as consumed.
            val backListener = FlipboardActivity.BackPressListener {
                onBackPressed()
            }
            // A viewability tracker is created only for preembedded ads, and only once the manager
            // is ready. The external load callback fires in every case.
            mraidViewLoaded = {
                val ad = contentItem.flintAd
                if (ad != null && ad.opensdk_preembedded) {
                    FlipboardManager.instance.runWhenReady {
                        viewabilityTracker = ViewabilityTracker.create(webView)
                    }
                }
                onMraidViewLoaded?.invoke()
            }
            mraidViewExpanded = {
                AdTracking.trackMetric(contentItem.metricValues?.tap_to_expand, contentItem.flintAd, true, false)
                AutoPlayController.activityOf(this@MraidAdView).addBackListener(backListener)
            }
            mraidViewClosed = {
                AdTracking.trackMetric(contentItem.metricValues?.collapse, contentItem.flintAd, true, false)
                AutoPlayController.activityOf(this@MraidAdView).removeBackListener(backListener)
            }
            // A null script loads as an empty string, and a missing ad counts as not preembedded.
            loadScript(contentItem.script ?: "", contentItem.flintAd?.opensdk_preembedded ?: false)
        }

        // Set only after every callback is wired and the script is loading.
        bound = true
        overflowButton.imageTintList = ColorStateList.valueOf(
            ContextColors.getColor(
                context,
                if (lightBackground) R.color.black else R.color.white
            )
        )

        // The listener captures this bind's section and item.
        overflowButton.setOnClickListener {
            onOverflowClick(section, item, it)
        }
    }

    override fun canScrollBackward(offset: Int): Boolean {
        return false
    }

    override fun setActive(active: Boolean): Boolean {
        // Autoplay is delegated to the handler, and the call returns the requested state
        // unchanged.
        autoPlayHandler.setActive(active)
        return active
    }

    override fun onPlaybackTime(playTimeMs: Long) {
    }

    override fun isSticky(): Boolean {
        return false
    }

    private fun sendClickTracking() {
        AdTracking.trackClick(contentItem.clickTrackingUrls, contentItem.flintAd)
    }

    /**
     * The tracker is paused, and it is resumed only when an impression is actually sent. An ad
     * that was already logged therefore leaves the tracker paused.
     */
    override fun logImpression() {
        contentItem.flintAd?.let { ad ->
            viewabilityTracker?.pause()
            if (!ad.impressionLogged) {
                AdTracking.trackImpression(ad.impressionValue, AdTracking.Event.IMPRESSION, ad.impression_tracking_urls, ad, this)
                viewabilityTracker?.resume()
            }
        }
    }

    private fun onBackPressed(): Boolean {
        mraidView.close()
        return true
    }

    private fun onOverflowClick(section: Section?, item: FeedItem, view: View) {
        BoardsHelper.showOverflow(AutoPlayController.activityOf(this), section, item, this)
    }

    fun pauseMraid() {
        mraidView.pause()
    }

    /**
     * The tracker is stopped and released only if the ad's impression was logged. Otherwise it is
     * kept.
     */
    override fun onDetachedFromWindow() {
        contentItem.flintAd?.let { ad ->
            if (ad.impressionLogged) {
                viewabilityTracker?.stop()
                viewabilityTracker = null
            }
        }

        super.onDetachedFromWindow()
    }

    /**
     * All bounds here are local to the tile. For example, an inner width of 400 and a scaled ad
     * width of 300 give adLeft = 0 + (400 - 0 - 300) / 2 = 50.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val l = paddingLeft
        val t = paddingTop
        val b = bottom - top - paddingBottom
        val r = right - left - paddingRight

        // Center the ad
        val adLeft = l + (r - l - measuredWidth) / 2
        val adTop = t + (b - t - measuredHeight) / 2
        AbstractAdTile.layoutCenter(mraidView, adTop, adLeft, r, Gravity.START)

        // End-align the overflow button
        AbstractAdTile.layoutEnd(overflowButton, b, l, r, Gravity.END)
    }

    /**
     * Whatever the ad's size, the tile reports the full sizes from both specs.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxWidth = MeasureSpec.getSize(widthMeasureSpec)
        val maxHeight = MeasureSpec.getSize(heightMeasureSpec)

        if (isTrackingPixel) {
            measuredWidth = maxWidth
            measuredHeight = maxHeight
            mraidView.measure(
                MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY)
            )
        } else {
            // Scale the ad down, never up, so that it fits the available space
            val permittedWidth = maxWidth - paddingLeft - paddingRight
            val permittedHeight = maxHeight - paddingTop - paddingBottom

            val expectedWidth = mraidView.layoutParams.width
            val expectedHeight = mraidView.layoutParams.height

            // Take an expected size of 300x250 and a permitted size of 150x400. The width is
            // larger, and 400 > 150 / 300 * 250 = 125, so the ratio is 150 / 300 = 0.5. Otherwise
            // the height ratio is used.
            val newSizeMaxRatio = if (expectedWidth > expectedHeight && permittedHeight > permittedWidth.toFloat() / expectedWidth * expectedHeight) {
                // Width is the limiting axis
                permittedWidth.toFloat() / expectedWidth
            } else {
                permittedHeight.toFloat() / expectedHeight
            }
            // The ratio is capped at 1, so an ad smaller than the space keeps its size.
            val newSizeFinalRatio = min(newSizeMaxRatio, 1f)

            mraidView.scaleX = newSizeFinalRatio
            mraidView.scaleY = newSizeFinalRatio
            measuredWidth = (expectedWidth * newSizeFinalRatio).toInt()
            measuredHeight = (expectedHeight * newSizeFinalRatio).toInt()
            // Scaling happens around the default center pivot, so these shifts move the scaled
            // content back to the layout origin. With a ratio of 0.5 on 300x250, the shifts are
            // -75 and -62.5.
            mraidView.translationX = (measuredWidth - expectedWidth) / 2f
            mraidView.translationY = (measuredHeight - expectedHeight) / 2f
            // The container is still measured at its unscaled size, because the scale is visual
            // only.
            mraidView.measure(
                MeasureSpec.makeMeasureSpec(expectedWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(expectedHeight, MeasureSpec.EXACTLY)
            )
        }

        measureOverflowView(overflowButton, widthMeasureSpec, heightMeasureSpec)

        setMeasuredDimension(maxWidth, maxHeight)
    }
}
