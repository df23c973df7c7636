/*
 * Holds a section link's fields as parsed from the server, with no logic; toValidSectionLink
 * checks and wraps it.
 */
package flipboard.model;

/** A link from an item to a section, as the content server sends it. */
public class FeedSectionLink {
    public String remoteid;
    public String title;
    public String feedType;
    public String type;
    public String description;
    public String trackingUrl;
    public Image image;
    public Image tileImage;
    public String socialId;
}
