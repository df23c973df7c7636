/*
 * Turns raw feed items and section links into checked wrappers: a link needs a remote id, an item
 * needs an id, and the first matching kind picks an item's wrapper class.
 */
@file:JvmName("ValidItemConverterKt")

package flipboard.model

import com.flipboard.data.models.ValidSectionLink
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

fun toValidSectionLink(link: FeedSectionLink): ValidSectionLink? {
    // A link without remoteid yields null, so callers can drop it; the other fields may stay null.
    val remoteId = link.remoteid ?: return null
    return ValidSectionLink(remoteId, link.title, link.feedType, link.trackingUrl, link.image, link.description)
}

/**
 * The item wrapped by its kind, or null when it has no id. An item with nothing to show is an
 * EmptyItem unless [allowEmpty] keeps it as a plain item.
 */
@JvmOverloads
fun FeedItem.toValidItem(allowEmpty: Boolean = false): SectionItem<FeedItem>? {
    if (id == null) return null
    return when {
        // An ad wraps its referred item, converted with the same allowEmpty; if that is missing or
        // has no id, the ad wraps a plain SectionItem of itself.
        isType("ad") -> AdItem(this, flintAd, refersTo?.toValidItem(allowEmpty) ?: SectionItem(this))
        isType("card") -> CardItem(this)
        isType("album") -> AlbumItem(this)
        isType("layout") -> LayoutItem(this)
        isType("metric") -> MetricItem(this)
        isType("reference") -> ReferenceItem(this)
        isType("video") -> VideoItem(this)
        // This kind counts only when the first link has a remoteid; otherwise the item falls
        // through, and with no title, text or image it becomes an EmptyItem.
        isType("sectionLink") && sectionLinks?.firstOrNull()?.let(::toValidSectionLink) != null -> SectionLinkItem(this)
        !allowEmpty && title == null && text == null && image == null -> EmptyItem(this)
        else -> SectionItem(this)
    }
}
