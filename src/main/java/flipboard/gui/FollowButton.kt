/*
 * The button's text and colour follow isFollowing and isInverted through their setters, and the
 * init block runs the setter so that the label is right from the start. A tap flips the state
 * first, then sends it to the user and submits a usage event with the section and feed ids. A new
 * follow from an ad also tracks the section's follow metric URL.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import flipboard.core.R
import flipboard.model.Ad
import flipboard.service.AdTracking
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import util.ContextColors

/**
 * A tap follows the section on the server, or unfollows it, and reports it from the feed the
 * button shows in. A follow from an ad hits the follow metric of the ad's section.
 */
class FollowButton(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    var section: Section? = null
    var ad: Ad? = null
    var feedId: String? = null
    private var from = ""

    var isFollowing = false
        set(value) {
            field = value
            setText(if (value) R.string.following_button else R.string.social_button_follow)
        }

    var isInverted = false
        set(value) {
            field = value
            setTextColor(if (value) Color.WHITE else ContextColors.getAttrColor(context, R.attr.textPrimary))
        }

    init {
        isFollowing = false
        setOnClickListener { toggle() }
    }

    fun setFrom(from: String) {
        this.from = from
    }

    private fun toggle() {
        // With no section set, a tap does nothing, and the label does not change either.
        val section = section ?: return
        isFollowing = !isFollowing
        FlipboardManager.instance.user.followSection(section, isFollowing, true, from, null, null)
        UsageEvent.create(if (isFollowing) UsageEvent.EventAction.subscribe else UsageEvent.EventAction.unsubscribe, UsageEvent.EventCategory.section, from)
                .set(UsageEvent.CommonEventData.target_id, section.remoteId)
                .set(UsageEvent.CommonEventData.section_id, feedId)
                .submit()
        val metric = section.metricValues?.follow
        // Runs only on a follow, not an unfollow, and only when both an ad and a metric URL are
        // present.
        if (isFollowing && ad != null && metric != null) {
            AdTracking.trackUrl(metric, ad, false, false)
        }
    }
}
