/*
 * Holds one feed item as parsed from the server, and derives from its fields what the screens ask:
 * its kind, links, text without markup, source host, and rules for sharing and liking. Items nest:
 * refersTo points at a status passed on, items holds a group's children and parentGroup holds the
 * group. Commentary is the one part that changes after parsing. updateCommentary replaces it and
 * tells each observer added through addObserver.
 */
package flipboard.model;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import flipboard.service.FlipboardManager;

/** One item of a section's feed, as the content server sends it. */
public class FeedItem {
    /**
     * Compared by the carousel adapter to tell items apart across lists.
     */
    public String id;
    public String type;
    public String title;
    public String text;
    public String sourceURL;
    public String service;
    public String authorDisplayName;
    public Image image;
    public boolean preselected;
    public String videoURL;
    public List<FeedSectionLink> sectionLinks;
    /** For an ad: the ad, and the item it promotes. */
    public Ad flintAd;
    public FeedItem refersTo;

    public String getIdString() {
        return id;
    }

    public String getVideoUrl() {
        return videoURL;
    }

    public boolean isType(String type) {
        // The argument must be non-null; an item with a null type matches nothing.
        return type.equals(this.type);
    }

    /** For an item that stands for a section (sidebar groups): the section. */
    public String remoteid;
    public String feedType;
    public String description;
    /** The item's social activity, whose commentary the server keeps. */
    public String socialActivityId;

    /** Seconds of an audio or video item. */
    public int duration;
    public String audioURL;
    /** Pinned to the top of its section by the section's owner. */
    public boolean pinned;
    /** Sent on a user's behalf by a service the app doesn't integrate. */
    public boolean thirdParty;
    /**
     * Starts empty, so the count methods work before any commentary arrives.
     */
    public Commentary commentary = new Commentary();
    /**
     * Transient, so observers are left out of the item's serialized form.
     */
    private final transient List<CommentaryChangedObserver> observers = new ArrayList<>();

    /** The item's likes, comments and shares, as the content server counts them. */
    public static class Commentary {
        /** The ids of the users who like the item. */
        public List<String> likes = new ArrayList<>();
        public int comments;
        public int shares;
        /** The comments themselves, newest first, as a package's tiles show them. */
        public List<com.flipboard.data.models.Commentary> entries = new ArrayList<>();

        /** Restricted sections count no likes. */
        public int likeCount(boolean restricted) {
            // Restricted gives 0 even when likes exist. Otherwise it counts the liking user ids,
            // so a repeated id counts twice.
            return restricted ? 0 : likes.size();
        }

        public int commentCount() {
            return comments;
        }

        /** Restricted sections count no shares. */
        public int shareCount(boolean restricted) {
            return restricted ? 0 : shares;
        }
    }

    public interface CommentaryChangedObserver {
        void onCommentaryChanged(FeedItem item);
    }

    public void addObserver(CommentaryChangedObserver observer) {
        // Duplicates are kept, so an observer added twice is told twice and needs two removals.
        observers.add(observer);
    }

    public void removeObserver(CommentaryChangedObserver observer) {
        observers.remove(observer);
    }

    /** Takes the commentary the server answered and tells the observers (on the main thread). */
    public void updateCommentary(Commentary newCommentary) {
        // Replaces the whole object rather than merging, so counts, likes and entries all come
        // from the new one.
        commentary = newCommentary;
        // Iterates over a copy, so an observer may add or remove observers from its callback
        // without breaking the loop.
        for (CommentaryChangedObserver observer : new ArrayList<>(observers)) {
            observer.onCommentaryChanged(this);
        }
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getService() {
        return service;
    }

    public String socialServiceName() {
        return service;
    }

    public String getAuthorDisplayName() {
        return authorDisplayName;
    }

    public int getDuration() {
        return duration;
    }

    public boolean getPinned() {
        return pinned;
    }

    public boolean isFromThirdPartyService() {
        return thirdParty;
    }

    public boolean isImage() {
        return isType("image");
    }

    public boolean isVideo() {
        return isType("video");
    }

    public boolean isStatus() {
        return isType("status");
    }

    /** The image, when it has a URL to load. */
    public Image getAvailableImage() {
        // Null both when there is no image and when the image's getBestUrl is null.
        return image != null && image.getBestUrl() != null ? image : null;
    }

    /** The title without markup. */
    public String getStrippedTitle() {
        return title != null ? stripTags(title) : null;
    }

    /** The text without markup. */
    public String getPlainText() {
        return text != null ? stripTags(text) : null;
    }

    private static String stripTags(String html) {
        // Drops everything from each < to the next >, then trims: "<b>Hi</b> there " becomes "Hi
        // there". Entities such as &amp; stay as they are.
        return html.replaceAll("<[^>]*>", "").trim();
    }

    /** The host of the item's source, without "www.", or null. */
    public String getSourceDomain() {
        String host = sourceURL != null ? URI.create(sourceURL).getHost() : null;
        return host != null && host.startsWith("www.") ? host.substring(4) : host;
    }

    private FeedSectionLink findSectionLink(String linkType) {
        // Returns the first link of the type; a null list or no match gives null.
        if (sectionLinks != null) {
            for (FeedSectionLink link : sectionLinks) {
                if (linkType.equals(link.type)) {
                    return link;
                }
            }
        }
        return null;
    }

    public FeedSectionLink getAuthorSectionLink() {
        return findSectionLink("author");
    }

    public FeedSectionLink getTopicSectionLink() {
        return findSectionLink("topic");
    }

    public String getTopicName() {
        // The topic name is the title of the first topic link; it is null when there is no topic
        // link.
        FeedSectionLink topic = getTopicSectionLink();
        return topic != null ? topic.title : null;
    }

    /** Items stand alone here: each is its own primary item. */
    public FeedItem getPrimaryItem() {
        return this;
    }

    /** A status that passes on another status's text. */
    public boolean isRetweetText() {
        // Both the item and what it refers to must be statuses; a status quoting an article isn't
        // a retweet.
        return isStatus() && refersTo != null && refersTo.isStatus();
    }

    /** The status whose text a retweet passes on, else the item itself. */
    public FeedItem findOriginal() {
        // Follows the chain of retweets. A status passing on status B, which quotes an article,
        // resolves to B, the first status that passes nothing on.
        return isRetweetText() ? refersTo.findOriginal() : this;
    }

    public boolean isLikeable() {
        // Every item but an ad takes likes, and getCanReply follows the same rule.
        return !isType("ad");
    }

    public boolean isLiked() {
        // Looks up the signed-in user's uid in the likes list, a linear scan.
        return commentary.likes.contains(FlipboardManager.getInstance().getUser().uid);
    }

    public boolean getCanShareLink() {
        // Only sourceURL matters; unlike canShareUrl, the type isn't checked.
        return sourceURL != null;
    }

    /** A URL to flip: a status has no page of its own. */
    public boolean canShareUrl() {
        return sourceURL != null && !isStatus();
    }

    /** Non-status items with an author show the author in the action bar. */
    public boolean hasItemActionBarAttribution() {
        return !isStatus() && authorDisplayName != null;
    }

    /** The section to flag the item under, when not the one it shows in. */
    public String sectionIdToReportWhenFlagged;
    /** For the item screen's attribution: the author's picture, why the item is in the feed, the statuses that passed it on. */
    public Image authorImage;
    public String reason;
    public List<FeedItem> referredByItems;
    public boolean hideCaptionInAttribution;
    public boolean hideAvatar;

    public Image getAuthorImage() {
        return authorImage;
    }

    public boolean hasServiceItem() {
        // An author name or an author link is enough on its own.
        return authorDisplayName != null || getAuthorSectionLink() != null;
    }

    public boolean hasReferredByItems() {
        // A null list and an empty list both count as none.
        return referredByItems != null && !referredByItems.isEmpty();
    }

    public List<FeedItem> getReferredByItems() {
        return referredByItems;
    }

    /** Items that take likes take comments too. */
    public boolean getCanReply() {
        return isLikeable();
    }

    /** An item with a link can be shared, whatever its service. */
    public boolean canShare(ConfigService service) {
        // The service isn't consulted.
        return getCanShareLink();
    }

    public Commentary getCommentary() {
        return commentary;
    }

    public List<FeedSectionLink> getSectionLinks() {
        return sectionLinks;
    }

    /** For a storyboard's video page. */
    public AdMetricValues metric_values;
    public List<String> click_tracking_urls;
    public String VAST;
    public ItemRenderHints itemRenderHints;
    public VideoInfo videoInfo;
    public List<OverlayCustomization> overlayCustomizations;

    public static class ItemRenderHints {
        public boolean autoplayWithoutSound;

        public boolean getAutoplayWithoutSound() {
            return autoplayWithoutSound;
        }
    }

    public static class VideoInfo {
        public String url;
    }

    public static class OverlayCustomization {
        public String text;
    }

    /** The video a storyboard page plays: the item's. */
    public String getCustomizerVideoUrl() {
        // Reads videoURL, the same field getVideoUrl returns; videoInfo isn't consulted.
        return videoURL;
    }


    public Ad getFlintAd() {
        return flintAd;
    }

    public boolean getHideCaptionInAttribution() {
        return hideCaptionInAttribution;
    }

    public boolean getHideAvatar() {
        return hideAvatar;
    }

    /** A notice from Flipboard itself, which takes no likes, comments or shares. */
    public boolean isFlipboardItem() {
        return isType("flipboard");
    }

    /** An MRAID ad: its HTML and its size in dp. */
    public String script;
    public Size size;
    /** When the item was made, in ms. */
    public long dateCreated;

    public static class Size {
        public int width;
        public int height;
    }

    /** The metric URLs of a sponsored video, or of the item's ad. */
    public AdMetricValues getMetricValues() {
        // The item's own values win. The ad's are used only when the item has none, and null comes
        // back when neither exists.
        return metric_values != null ? metric_values : flintAd != null ? flintAd.metric_values : null;
    }

    public List<String> getClickTrackingUrls() {
        // Same order as getMetricValues: the item's own URLs first, then the ad's.
        return click_tracking_urls != null ? click_tracking_urls : flintAd != null ? flintAd.click_tracking_urls : null;
    }

    public String getVAST() {
        return VAST;
    }

    public ItemRenderHints getItemRenderHints() {
        return itemRenderHints;
    }

    public VideoInfo getVideoInfo() {
        return videoInfo;
    }

    public List<OverlayCustomization> getOverlayCustomizations() {
        return overlayCustomizations;
    }

    /** A module's tiles, a package's items, a carousel's magazines; the module a tile shows in. */
    public List<FeedItem> items;
    /**
     * Transient, so it is left out of the item's serialized form.
     */
    public transient FeedItem parentGroup;
    public String subtitle;
    /** The section a section-link item or a recommended magazine stands for, with its cover. */
    public FeedSectionLink section;
    /** Where the server put the item in the feed. */
    public Integer itemInsertIndex;
    /** For a discovery module: "grid", else a carousel; its tiles follow the page template. */
    public String moduleLayout;
    public SectionPageTemplate pageTemplate;

    /** The section the item's detail opens: its first section link. */
    public FeedSectionLink getDetailSectionLink() {
        // Null for a null or empty list; the links after the first are ignored.
        return sectionLinks != null && !sectionLinks.isEmpty() ? sectionLinks.get(0) : null;
    }
}
