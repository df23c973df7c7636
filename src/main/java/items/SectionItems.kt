/*
 * Wraps feed items in typed holders so the feed can branch on the class. Every holder gives back
 * its item, its id and its first valid section link. Most kinds add nothing, while an ad also
 * carries its ad data and the item it promotes.
 */
package items

import com.flipboard.data.models.ValidSectionLink
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.toValidSectionLink

/** A feed item checked to have what its kind needs, wrapped by its kind. */
open class SectionItem<T : FeedItem>(private val item: T) {
    fun feedItem(): T = item

    fun itemId(): String = item.id

    /** The first section the item links to. */
    fun sectionLink(): ValidSectionLink? = item.sectionLinks?.firstNotNullOfOrNull { toValidSectionLink(it) }
}

class AdItem(item: FeedItem, private val ad: Ad?, private val content: SectionItem<FeedItem>) : SectionItem<FeedItem>(item) {
    fun adData(): Any? = ad

    /**
     * With no ad or no tracking URLs this is an empty list, never null.
     */
    fun clickTrackingUrls(): List<String> = ad?.click_tracking_urls.orEmpty()

    fun clickUrl(): String? = ad?.click_url

    /** The item the ad promotes. */
    fun contentItem(): SectionItem<FeedItem> = content
}

class CardItem(item: FeedItem) : SectionItem<FeedItem>(item)

class AlbumItem(item: FeedItem) : SectionItem<FeedItem>(item)

class EmptyItem(item: FeedItem) : SectionItem<FeedItem>(item)

class LayoutItem(item: FeedItem) : SectionItem<FeedItem>(item)

class MetricItem(item: FeedItem) : SectionItem<FeedItem>(item)

class VideoItem(item: FeedItem) : SectionItem<FeedItem>(item)

class SectionLinkItem(item: FeedItem) : SectionItem<FeedItem>(item) {
    /**
     * Throws when none of the item's links converts to a valid one.
     */
    fun link(): ValidSectionLink = sectionLink()!!
}

class ReferenceItem(item: FeedItem) : SectionItem<FeedItem>(item) {
    /** The section the referenced item comes from. */
    fun source(): ValidSectionLink? = sectionLink()
}
