/*
 * Holds an ad as parsed from a feed: its links, tracking URLs, images, button and video. Asset
 * does the geometry for display ads. getScaleFactor gives the scale for a view, and
 * getHotspotScreenRectF uses that scale to place a hot spot in view coordinates.
 */
package flipboard.model;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import java.util.List;

/** An ad that comes in a feed from the content server. */
public class Ad {
    public boolean deeplink_clicks;
    public String click_url;
    public List<String> click_tracking_urls;
    public List<String> impression_tracking_urls;

    /** The images a display ad comes in, each of its own size. */
    public List<Asset> assets;
    public AdMetricValues metric_values;
    public ButtonInfo button_info;
    public VideoInfo video_info;
    /** The measurement scripts the ad's verification session loads. */
    public List<String> vendor_verification_scripts;
    /** The ad's HTML carries the measurement script itself. */
    public boolean opensdk_preembedded;
    /** Set once the ad's impression was sent. */
    public transient boolean impressionLogged;

    public AdMetricValues getMetricValues() {
        return metric_values;
    }

    public ButtonInfo getButtonInfo() {
        return button_info;
    }

    /** The metric URL sent with the impression, or null. */
    public String getImpressionValue() {
        // Null when the ad came without metric values.
        return metric_values != null ? metric_values.getImpression() : null;
    }

    /** One image of the ad, with its size and its hot spots in the image's pixels. */
    public static class Asset {
        public String url;
        /** An image that comes with the app, for an asset with no URL. */
        public transient Drawable drawable;
        public int width;
        public int height;
        /** Shown whole (letterboxed) rather than cropped to the view. */
        public boolean allowLetterbox;
        public List<HotSpot> hot_spots;

        /** How much the image is scaled to show in a view of this size: fitted whole, or cropped. */
        public float getScaleFactor(int viewWidth, int viewHeight) {
            // Example: a 300 by 250 image in a 600 by 400 view gives x = 2 and y = 1.6.
            // Letterboxed, it takes 1.6 and fits whole. Otherwise it takes 2 and fills the view,
            // cropping the height.
            float x = (float) viewWidth / width, y = (float) viewHeight / height;
            return allowLetterbox ? Math.min(x, y) : Math.max(x, y);
        }

        /** Where the hot spot lies in the view, the scaled image being centred in it. */
        public RectF getHotspotScreenRectF(HotSpot hotSpot, float scale, int viewWidth, int viewHeight) {
            // Continuing that example at scale 1.6: the image is 480 wide, so it starts (600 -
            // 480) / 2 = 60 in. A hot spot at x = 10 then starts at 60 + 16 = 76 and is 1.6 times
            // its own width wide. A cropping scale makes the offset negative.
            float left = (viewWidth - width * scale) / 2 + hotSpot.x * scale;
            float top = (viewHeight - height * scale) / 2 + hotSpot.y * scale;
            return new RectF(left, top, left + hotSpot.width * scale, top + hotSpot.height * scale);
        }
    }

    /** A part of an asset that opens its click URL, or plays the ad's video. */
    public static class HotSpot {
        public int x;
        public int y;
        public int width;
        public int height;
        public String click_url;
        public List<String> click_tracking_urls;
        public boolean video_supported;
    }

    public static class VideoInfo {
        public String url;
    }

    /** The ad's call-to-action button. */
    public static class ButtonInfo {
        public String text;
        public String click_url;
    }
}
