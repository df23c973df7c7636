/*
 * Shows one ad in a feed and handles taps on it. bindAd supplies the ad holder and button group.
 * bind supplies the item and section and creates a verification session, which reads adData, so
 * bindAd must run first. Once the view has a real size, onLayout posts refreshAdLayout, which
 * picks an asset, loads its image and maps its hot spots to view coordinates. onAttached resets
 * and counts impression events for the current ad, and onVisibilityEnded reports that count with
 * the viewed metric, restarts verification and stops counting.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.palette.graphics.Palette;

import flipboard.core.R;
import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLMediaView;
import flipboard.model.Ad;
import flipboard.model.AdMetricValues;
import flipboard.model.FeedItem;
import flipboard.service.AdManager;
import flipboard.service.AdTracking;
import flipboard.service.Section;
import flipboard.service.FlipboardManager;
import flipboard.util.ImageLoader;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import listeners.VisibilityListener;

import ads.AdClickHandler;
import ads.VisibilityTracker;

import rx.SubscriberCallback;
import media.MediaViewHelper;
import verification.VerificationSession;

public class AdItemView extends FrameLayout implements AdSlot, VisibilityListener, VisibilityTracker.Listener {
    /**
     * Zeroed in onAttached, incremented by the ad event subscription, and read once in
     * onVisibilityEnded.
     */
    private AtomicInteger impressionCount = new AtomicInteger(0);
    /**
     * Receives the page scroll visibility changes and calls back into this view's
     * VisibilityTracker.Listener methods, such as onVisibilityEnded.
     */
    private final VisibilityTracker visibilityTracker = new VisibilityTracker(this);
    private AdManager.AdHolder adData;
    private Ad ad;
    private Section section;
    private Ad.VideoInfo videoInfo;
    FLMediaView mediaView;
    private ImageView drawableView;
    private Ad.Asset asset;
    private FeedItem item;
    /**
     * Keys are hot spot rectangles already scaled into this view's pixel space. refreshAdLayout
     * rebuilds the map only when the selected asset object changes.
     */
    private Map<RectF, Ad.HotSpot> hotSpots;
    private List<String> clickTrackingUrls;
    private Disposable subscription;
    private VerificationSession verificationSession = null;
    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL. An UP with no DOWN first in
     * this view therefore opens no hot spot.
     */
    private boolean pressed; // for click handling
    private AdButtonGroup buttonGroup;

    public AdItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipToPadding(false);
        setWillNotDraw(false);
    }

    @Nullable
    private Ad.HotSpot findHotSpot(MotionEvent e) {
        // Linear scan that returns the first rectangle containing the touch point, in the map's
        // iteration order. The result is null when there is no map or no rectangle is hit.
        if (hotSpots != null) {
            for (Map.Entry<RectF, Ad.HotSpot> entry : hotSpots.entrySet()) {
                if (entry.getKey().contains(e.getX(), e.getY())) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    @Override
    public boolean supportsSwipe(int direction) {
        return false;
    }

    @Override
    public boolean onPageScrollChanged(boolean onScreen) {
        visibilityTracker.onPageScrollChanged(onScreen);
        // Passes the on-screen state to the tracker and echoes it back unchanged.
        return onScreen;
    }

    @Override
    public void onVisibilityEnded(long visibleDuration) {
        AdMetricValues metricValues = ad.getMetricValues();
        if (metricValues != null && metricValues.getViewed() != null) {
            int finalImpressionCount = impressionCount.get();
            // A count of zero is sent as null. Two matching ad events since the last attach would
            // be sent as 2.
            AdManager.trackViewed(metricValues.getViewed(), visibleDuration, null, finalImpressionCount == 0 ? null : finalImpressionCount, false);
        }
        // The session ends with the visibility period, and a fresh one is created so the next
        // onAttached starts and records on a new session.
        if (verificationSession != null) {
            verificationSession.finish();
            startVerification();
        }
        // Disposing here stops impressionCount from growing until the next onAttached subscribes
        // again.
        if (subscription != null) {
            subscription.dispose();
            subscription = null;
        }
    }

    /**
     * Sets up the ad layout.
     */
    void refreshAdLayout() {
        int w = getWidth(), h = getHeight();
        // Before the first layout the size is zero. Asset selection and hot spot scaling need real
        // dimensions, so the method does nothing until then.
        if (w <= 0 || h <= 0) {
            return;
        }

        adData.selectAsset(w, h);

        // if asset has changed, pull the new info
        if (asset != adData.asset) {
            // The comparison is by reference, so hot spots are rebuilt only when selectAsset
            // returns a different asset object.
            asset = adData.asset;
            ad = adData.ad;
            // The previous asset's hot spots go with it.
            hotSpots = null;
            if (asset != null && asset.hot_spots != null) {
                // One scale factor derived from the view size is applied to every hot spot, so the
                // tap rectangles match the scaled image.
                float scaleFactor = asset.getScaleFactor(w, h);
                hotSpots = new ArrayMap<>(asset.hot_spots.size());
                for (Ad.HotSpot hs : asset.hot_spots) {
                    hotSpots.put(asset.getHotspotScreenRectF(hs, scaleFactor, w, h), hs);
                }
            }
        }

        if (asset != null) {
            // An asset URL takes priority. The drawable path is used only when the URL is null.
            if (asset.url != null) {
                ImageLoader.with(getContext())
                        .load(asset.url)
                        .into(mediaView);
            } else if (asset.drawable != null) {
                // The image view is created once. Its scale type comes from the first drawable
                // asset's allowLetterbox flag and is kept for later assets.
                if (drawableView == null) {
                    drawableView = new ImageView(getContext());
                    if (asset.allowLetterbox) {
                        drawableView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    } else {
                        drawableView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                    addView(drawableView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    // The new image view was added on top, so the buttons are raised to stay
                    // visible and tappable.
                    buttonGroup.bringToFront();
                }

                drawableView.setImageDrawable(asset.drawable);
                if (asset.drawable instanceof BitmapDrawable) {
                    BitmapDrawable drawable = (BitmapDrawable) asset.drawable;
                    int defaultColor = ContextCompat.getColor(getContext(), R.color.gray_dark);
                    // The dominant bitmap color fills any letterbox area around the image, with
                    // gray_dark as the fallback when no dominant color is found.
                    int colorFromPalette = Palette.from(drawable.getBitmap()).generate().getDominantColor(defaultColor);
                    drawableView.setBackgroundColor(colorFromPalette);
                }
            }
        }
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void bind(Section packageSection, Section detailSection, FeedItem item) {
        this.item = item;
        // This section, not packageSection, is the one used later for links and video playback.
        this.section = detailSection;
        // startVerification reads adData.ad, so bindAd must already have run.
        startVerification();
        setTag(item);
    }

    public void bindAd(Section section, AdManager.AdHolder adData) {
        this.adData = adData;

        // The ad-level tracking URLs, used for any hot spot that has none of its own.
        clickTrackingUrls = adData.ad.click_tracking_urls;

        Ad.ButtonInfo buttonInfo = adData.ad.getButtonInfo();
        if (buttonInfo != null) {
            // The button group is shown only when the ad defines button info. Otherwise it is
            // hidden.
            buttonGroup.bind(section, buttonInfo, clickTrackingUrls);
            buttonGroup.setVideoInfo(adData.ad);
            buttonGroup.setVisibility(VISIBLE);
        } else {
            buttonGroup.setVisibility(GONE);
        }
    }

    public void startVerification() {
        // A session is created only when the ad has vendor scripts. Otherwise the field keeps its
        // previous value.
        if (adData.ad.vendor_verification_scripts != null) {
            verificationSession = VerificationSession.Companion.create(getView(), getContext(), adData.ad.vendor_verification_scripts, false);
        }
    }

    @Override
    public boolean isFullBleed() {
        return false;
    }

    @Override
    public void onAttached() {
        if (verificationSession != null) {
            verificationSession.start();
            verificationSession.recordImpression();
        }
        // Each attach starts a fresh impression count for the next visibility period.
        impressionCount.set(0);
        subscription = AdManager.adEvents.events()
                .subscribeWith(new SubscriberCallback<Ad>() {
                    @Override
                    public void onNext(Ad data) {
                        // Reference equality, so only events carrying this exact ad object count.
                        if (data == ad) {
                            impressionCount.incrementAndGet();
                        }
                    }
                });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        ((Activity) getContext()).registerForContextMenu(this);

        mediaView = findViewById(R.id.image);
        buttonGroup = findViewById(R.id.ad_buttons);

        mediaView.setForeground(ResourcesCompat.getDrawable(getResources(), R.drawable.tile_border_default, null));
        // The media view setup is run through FlipboardManager.execute rather than inline during
        // inflation.
        FlipboardManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                MediaViewHelper.setup(mediaView, true);
            }
        });
    }

    /**
     * When possible, sets up ad layout data. This should happen whenever layout changes occur.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            // Posting defers the refresh until this layout pass has finished, so getWidth and
            // getHeight already hold the new size. Layouts with no change skip it.
            post(new Runnable() {
                @Override
                public void run() {
                    refreshAdLayout();
                }
            });
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean hotspotHandled = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                break;

            case MotionEvent.ACTION_UP: {
                if (pressed) {
                    // When clicks are ignored, no hot spot action runs, but pressed is still
                    // cleared below.
                    if (!FlipboardManager.getInstance().shouldIgnoreClicks()) {
                        Ad.HotSpot hs = findHotSpot(event);
                        if (hs != null) {
                            List<String> trackingUrls = hs.click_tracking_urls;
                            // A hot spot with no tracking URLs of its own falls back to the
                            // ad-level list.
                            if (trackingUrls == null) {
                                trackingUrls = clickTrackingUrls;
                            }
                            // The video branch wins over click_url. The tap_to_expand metric is
                            // tracked, and the touch is consumed even when the video URL is null.
                            if (hs.video_supported && videoInfo != null) {
                                AdMetricValues metricValues = ad.metric_values;
                                if (metricValues != null) {
                                    AdTracking.trackMetric(metricValues.getTap_to_expand(), ad, true, false);
                                }
                                if (videoInfo.url != null) {
                                    AdClickHandler.playVideo(getContext(), videoInfo, section);
                                }
                                hotspotHandled = true;
                            } else if (hs.click_url != null) {
                                FlipboardActivity flipboardActivity = (FlipboardActivity) getContext();
                                AdTracking.openLink(flipboardActivity, section, ad, hs.click_url);
                                AdTracking.trackClick(trackingUrls, ad);
                                hotspotHandled = true;
                            }
                        }
                    }
                    pressed = false;
                    // Only a handled hot spot consumes the touch. Everything else reaches
                    // super.onTouchEvent for normal click handling.
                    if (hotspotHandled) {
                        return true;
                    }
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (pressed) {
                    pressed = false;
                }
                break;
            }
        }

        return super.onTouchEvent(event);
    }

    public void setVideoInfo(Ad ad) {
        // This replaces the ad that refreshAdLayout set. The video info is read only by hot spot
        // taps.
        this.ad = ad;
        videoInfo = ad.video_info;
    }
}
