/*
 * Carries an image's three URLs and original pixel size as the server sends them, and derives a
 * best URL and a shape from them.
 */
package flipboard.model;

/** An image of an item or a section, as the content server sends it. */
public class Image {
    public String smallURL;
    public String mediumURL;
    public String largeURL;
    public int original_width;
    public int original_height;

    public String getBestUrl() {
        // Falls back from the largest size down: with only mediumURL and smallURL set it returns
        // mediumURL, and it is null only when all three are null, which hasValidUrl tests.
        return largeURL != null ? largeURL : mediumURL != null ? mediumURL : smallURL;
    }

    public Image() {
    }

    public Image(String largeURL, String smallURL) {
        this.largeURL = largeURL;
        this.smallURL = smallURL;
    }

    public int getOriginal_width() {
        return original_width;
    }

    public int getOriginal_height() {
        return original_height;
    }

    /** Width over height of the original; NaN or infinite when a size is missing. */
    public float aspectRatio() {
        return original_width / (float) original_height;
    }

    /** An author image is the image itself. */
    public Image getImage() {
        return this;
    }

    public boolean hasValidUrl() {
        return getBestUrl() != null;
    }
}
