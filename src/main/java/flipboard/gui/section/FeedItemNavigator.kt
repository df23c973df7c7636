/*
 * Routes a tap on a feed item to the screen that should show it. openItem first lets the card
 * launcher take card items when the feature is enabled. Otherwise handleItemClick unwraps ad
 * items, tracking the click and possibly opening a deeplink, and then picks a destination by item
 * kind in a fixed order. Plain items end in startItemIntent, which tags the intent, makes sure the
 * section holds the item, and starts the item activity with or without a scale-up animation.
 */
package flipboard.gui.section

import android.app.ActivityOptions
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import cards.CardLauncher
import com.flipboard.data.models.ValidSectionLink
import features.Features
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdTracking
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ItemUtil
import images.ImageCropper
import items.AdItem
import items.AlbumItem
import items.CardItem
import items.EmptyItem
import items.LayoutItem
import items.MetricItem
import items.ReferenceItem
import items.SectionItem
import items.SectionLinkItem
import items.VideoItem
import launcher.ItemIntents
import launcher.VideoLauncher
import metrics.MetricsTracker

fun openItem(item: SectionItem<FeedItem>, section: Section, positionInRoundUpCarousel: Int? = null, activity: FlipboardActivity, wasPreselected: Boolean, viewToAnimateFrom: View?, navFrom: String, openSocialCard: Boolean = false, isItemPromoted: Boolean = false) {
    // tryLaunch returning true means the card launcher handled the tap, so nothing else runs. A
    // null carousel position is passed to it as -1. When it returns false, the tap falls through
    // to the generic handling.
    if (item is CardItem && Features.isEnabled() && CardLauncher.tryLaunch(activity, section, item, navFrom, positionInRoundUpCarousel ?: -1, isItemPromoted)) {
        return
    }
    handleItemClick(item, section, positionInRoundUpCarousel, activity, wasPreselected, viewToAnimateFrom, navFrom, openSocialCard, isItemPromoted)
}

private fun handleItemClick(item: SectionItem<FeedItem>, section: Section, positionInRoundUpCarousel: Int?, activity: FlipboardActivity, wasPreselected: Boolean, viewToAnimateFrom: View?, navFrom: String, openSocialCard: Boolean, isItemPromoted: Boolean) {
    // For an ad this becomes the promoted content item, and ad keeps the Ad so later steps can
    // mark the item as promoted and track it.
    var clickedItem = item
    var ad: Ad? = null
    // An ad item wraps the item it promotes; deeplink ads open their click URL directly
    if (item is AdItem) {
        val adData = item.adData()
        // If the ad data is not an Ad, the AdItem itself goes through the when below and no ad is
        // recorded.
        if (adData is Ad) {
            AdTracking.trackClick(item.clickTrackingUrls(), adData)
            if (adData.deeplink_clicks) {
                try {
                    // The click is already tracked at this point, so a null click URL returns here
                    // without opening anything.
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.clickUrl() ?: return)))
                } catch (e: ActivityNotFoundException) {
                    // No app on the device opens the deeplink, so the tap opens nothing.
                }
                return
            }
            clickedItem = item.contentItem()
            ad = adData
        }
    }
    // An unpromoted item that is wrapped by an ad still counts as promoted here, for example
    // isItemPromoted false with a non-null ad gives true.
    val itemPromoted = isItemPromoted || ad != null
    // Branch order matters. When the scale-up transition is on, the branch at 73 catches every
    // remaining non-video item first. Those items then skip the MetricItem tracking and the
    // preselection extras that the else branch adds.
    when {
        clickedItem is EmptyItem -> return
        clickedItem is SectionLinkItem -> {
            // Only the value "layout" is renamed; every other navFrom passes through unchanged.
            val entranceId = if (navFrom == "layout") "section_item" else navFrom
            ItemOpener.create(clickedItem.link(), ad, section).open(activity, entranceId, section.sectionId(), clickedItem.itemId())
        }
        clickedItem is AlbumItem -> ItemUtil.openAlbum(clickedItem.feedItem(), activity, "item-album")
        clickedItem is LayoutItem -> {
            SectionNavigator.navigate(NavigationContext(activity, section, "layout_item"), NavigationTarget.ItemParams(clickedItem.feedItem(), false, true))
        }
        FlipboardManager.instance.useScaleUpTransition() && clickedItem !is VideoItem -> {
            val intent = ItemIntents.createItemIntent(activity, clickedItem.itemId(), section.sectionId(), navFrom, openSocialCard)
            startItemIntent(intent, clickedItem, ad, section, positionInRoundUpCarousel, activity, viewToAnimateFrom, itemPromoted)
        }
        clickedItem is VideoItem -> {
            val link: ValidSectionLink? = clickedItem.sectionLink()
            // The remote id is dropped to null whenever the section's meta reports a video icon.
            val remoteId = link?.remoteId()?.takeUnless { section.meta().getVideoIcon() }
            VideoLauncher.openVideo(activity, section.sectionId(), remoteId, clickedItem.feedItem().getIdString(), clickedItem.feedItem(), clickedItem.feedItem().getVideoUrl(), navFrom, true, false)
        }
        else -> {
            if (clickedItem is MetricItem) {
                MetricsTracker.trackItemOpen(section, clickedItem.feedItem(), 0)
            }
            launchItemActivity(activity, section, clickedItem, ad, positionInRoundUpCarousel, wasPreselected, viewToAnimateFrom, navFrom, openSocialCard, itemPromoted)
        }
    }
}

private fun launchItemActivity(flipboardActivity: FlipboardActivity, section: Section, item: SectionItem<FeedItem>, flintAd: Ad?, positionInRoundUpCarousel: Int?, wasPreselected: Boolean, viewToAnimateFrom: View?, navFrom: String, openSocialCard: Boolean, isItemPromoted: Boolean) {
    val intent = ItemIntents.createItemIntent(flipboardActivity, item.itemId(), section.sectionId(), navFrom, openSocialCard)
    if (wasPreselected) {
        intent.putExtra("launched_by_flipboard_activity", flipboardActivity.activityId)
        intent.putExtra("opened_from_seneca", true)
    }
    startItemIntent(intent, item, flintAd, section, positionInRoundUpCarousel, flipboardActivity, viewToAnimateFrom, isItemPromoted)
}

private fun startItemIntent(intent: Intent, item: SectionItem<FeedItem>, flintAd: Ad?, section: Section, positionInRoundUpCarousel: Int?, activity: FlipboardActivity, view: View?, isItemPromoted: Boolean) {
    // This extra is always written, so a false value is stored explicitly rather than left absent.
    intent.putExtra("extra_item_promoted", isItemPromoted)
    if (positionInRoundUpCarousel != null) {
        intent.putExtra("position_in_round_up_item_carousel", positionInRoundUpCarousel)
    }
    // The cropped item is added only when the section lacks that id, so a repeated tap does not
    // add it twice.
    if (section.findItem(item.itemId()) == null) {
        section.add(ImageCropper.crop(item.feedItem()))
    }
    // Both the transition flag and a view are needed. The animation scales up from the view's own
    // bounds, starting at offset 0,0 and using its full width and height.
    if (FlipboardManager.instance.useScaleUpTransition() && view != null) {
        val animationBundle = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.width, view.height).toBundle()
        ItemIntents.startItemActivityWithOptions(activity, item.feedItem(), section, intent, 20034, animationBundle)
    } else {
        ItemIntents.startItemActivity(activity, item.feedItem(), section, intent, 20034)
        // The fade-in and the source tracking call happen only on the non-animated path. Tracking
        // needs both a source and its tracking URL to be non-null.
        if (item is ReferenceItem) {
            activity.overridePendingTransition(R.anim.fade_in, 0)
            val source = item.source()
            if (source != null) {
                val trackingUrl = source.trackingUrl()
                if (trackingUrl != null) {
                    AdTracking.trackUrl(trackingUrl, flintAd, true, false)
                }
            }
        }
    }
}
