/*
 * Picks the drawables for the like, share, comment and flip buttons. The service argument is
 * ignored, so every service gets the same icon. applyTint only passes its arguments on to
 * applyInvertedTint.
 */
package itemutils

import flipboard.core.R
import flipboard.gui.FLChameleonImageView
import flipboard.model.ConfigService
import util.applyInvertedTint

/** The icons of an item's attribution buttons: the app's own, for every service. */
object AttributionIcons {
    @JvmStatic
    fun getLikeIcon(service: ConfigService?) = R.drawable.ic_attribution_like

    @JvmStatic
    fun getShareIcon(service: ConfigService?) = R.drawable.ic_attribution_share

    @JvmStatic
    fun getCommentIcon(service: ConfigService?) = R.drawable.ic_attribution_comment

    @JvmStatic
    fun getFlipIcon() = R.drawable.ic_attribution_flip

    @JvmStatic
    fun applyTint(icon: FLChameleonImageView, inverted: Boolean, highlight: Boolean) = applyInvertedTint(icon, inverted, highlight)
}
