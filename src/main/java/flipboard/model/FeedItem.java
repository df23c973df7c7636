package flipboard.model;

import java.util.List;

/** One item of a section's feed, as the content server sends it. */
public class FeedItem {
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
        return type.equals(this.type);
    }

    /** For an item that stands for a section (sidebar groups): the section. */
    public String remoteid;
    public String feedType;
    public String description;
    /** The item's social activity, whose commentary the server keeps. */
    public String socialActivityId;

    public Image getAvailableImage() {
        return image;
    }
}
