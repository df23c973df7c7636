/*
 * Binds one feed item into an audio card: title, a duration that is hidden when it formats as
 * 00:00, an optional subtitle with a service icon, an action bar, and a background made by
 * blurring and darkening the item image off the main thread. While attached, the view registers
 * one listener with the shared playback controller, and that listener swaps the overlay between
 * play and pause. In full-bleed mode the play overlay toggles playback through the same
 * controller. onFinishInflate must find the child views before bind, the listener or onMeasure use
 * them. setFullBleed must be called before bind for the play click to be wired. When not
 * full-bleed, onMeasure can stretch the height to the screen.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import app.location.TimeFormatter;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import items.SectionItem;

import kotlin.Unit;

import flipboard.core.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.section.ItemActionBar;
import flipboard.gui.section.ItemUtil;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.model.ValidItemConverterKt;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.ImageLoader;

import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

import utils.DisplayUtils;

import rx.LifecycleUtil;
import rx.SubscriberCallback;

import kotlin.jvm.functions.Function2;

import audio.PlaybackController;

/**
 * Displays audio information on section pages
 */
public class AudioView extends LinearLayout implements AdSlot {
    private FLTextView titleView;
    private FLTextView durationView;
    private FLTextView subtitleView;
    private ImageView serviceIconView;
    public FLMediaView imageView;
    private ItemActionBar actionBar;
    public ImageView playOverlay;
    private LinearLayout contentContainer;
    /**
     * Target height for the stretch in onMeasure. Zero means it has not been computed yet. Once
     * set it is kept, so padding that setFullBleed changes afterwards does not alter it.
     */
    private int fullHeight;
    FeedItem item;
    private SectionItem<FeedItem> validItem;
    Section section;

    /*
     * When true, the view keeps its measured height and the play overlay handles clicks.
     */
    private boolean fullBleed = false;

    /**
     * Every attached AudioView receives each playback change. Only the view whose item id equals
     * itemId shows the pause icon, so all others fall back to play. Before bind, validItem is null
     * and the icon stays at play.
     */
    private final Function2<String, Boolean, Unit> playbackListener = new Function2<String, Boolean, Unit>() {
        @Override
        public Unit invoke(String itemId, Boolean playing) {
            boolean selected = (validItem != null && validItem.itemId().equals(itemId));
            // Every other view resets to play, so moving playback to a new item clears the old
            // view's pause icon without any extra bookkeeping.
            playOverlay.setImageResource(selected && playing ? R.drawable.audio_pause_button_inverted : R.drawable.audio_play_button_inverted);
            return null;
        }
    };

    public AudioView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Called from bind only when fullBleed is already true. The controller's isPlaying decides the
     * action: tapping the item that is playing pauses it, and tapping any other item starts it
     * with this view's section.
     */
    private void bindPlayClick() {
        this.playOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validItem != null) {
                    PlaybackController playbackController = FlipboardManager.getInstance().getPlaybackController();
                    if (playbackController.isPlaying(validItem)) {
                        playbackController.pause();
                    } else {
                        playbackController.play(validItem, section);
                    }
                }
            }
        });
    }

    @Override
    public boolean supportsSwipe(int direction) {
        return false;
    }

    public void setFullBleed(boolean fullBleed, boolean topPadding) {
        this.fullBleed = fullBleed;
        // The top padding equals the action bar height only when the caller asks for it and the
        // manager reports an overlaid action bar; otherwise it is 0. setPadding also sets left,
        // right and bottom to zero.
        int top = topPadding && FlipboardManager.getInstance().isActionBarOverlaid() ? getResources().getDimensionPixelSize(R.dimen.action_bar_height) : 0;
        setPadding(0, top, 0, 0);
    }

    @Override
    public FeedItem getItem() {
        return this.item;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void bind(Section listSection, Section section, final FeedItem item) {
        this.section = section;
        this.item = item;
        // The listener and the play click compare this value and pass it to the controller. It is
        // rebuilt on every bind, so a reused view follows its new item.
        this.validItem = ValidItemConverterKt.toValidItem(item, false);

        this.titleView.setText(item.getTitle());
        // Any duration that the formatter renders as 00:00 hides the field. The formatter runs
        // twice: once for this check and once for the text.
        if (!TimeFormatter.formatDuration(item.getDuration()).toString().equals("00:00")) {
            durationView.setText(TimeFormatter.formatDuration(item.getDuration()));
            durationView.setVisibility(View.VISIBLE);
        } else {
            durationView.setVisibility(View.GONE);
        }
        final Context context = getContext();
        // The black stays until the blurred background below replaces it. Without an image it
        // stays.
        setBackgroundColor(ContextCompat.getColor(context, R.color.true_black));
        Image img = item.getAvailableImage();
        if (img != null) {
            // Loads the image into imageView, then builds the background from it on a computation
            // thread. The result returns to the main thread to be set as the background, and
            // LifecycleUtil binds the chain to this view's lifecycle.
            ImageLoader.with(context)
                    .load(img)
                    .intoObservable(imageView)
                    .observeOn(Schedulers.computation())
                    .map(new Function<BitmapDrawable, BitmapDrawable>() {
                        @Override
                        public BitmapDrawable apply(BitmapDrawable loaded) {

                            // Take a screenshot of the post loaded image
                            Drawable currentImage = imageView.getDrawable();
                            // The copy has the drawable's intrinsic size at 4 bytes per pixel. A
                            // 1000x800 image, for example, takes 3,200,000 bytes before blurring.
                            Bitmap regularImageBitmap = Bitmap.createBitmap(currentImage.getIntrinsicWidth(),
                                    currentImage.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(regularImageBitmap);
                            currentImage.draw(canvas);

                            // Create a blur version of the screenshot
                            final int BLUR_RADIUS = 250;
                            Bitmap blurredBitmap = ItemUtil.blur(context, regularImageBitmap, BLUR_RADIUS);

                            BitmapDrawable blurBackgroundDrawable = null;
                            if (blurredBitmap != null) {
                                // Recover the Blurred drawable
                                blurBackgroundDrawable = new BitmapDrawable(getResources(), blurredBitmap);
                                // DARKEN keeps the darker of each pixel and the filter color, so
                                // no pixel ends up brighter than the darkening color.
                                blurBackgroundDrawable.setColorFilter(ContextCompat.getColor(context, R.color.image_foreground_darkening), PorterDuff.Mode.DARKEN);
                            }

                            // This is null when blur yields no bitmap.
                            return blurBackgroundDrawable;
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(LifecycleUtil.<BitmapDrawable>bindToView(this))
                    .subscribe(new SubscriberCallback<BitmapDrawable>() {
                        @Override
                        public void accept(BitmapDrawable bitmapDrawable) {
                            setBackground(bitmapDrawable);
                        }
                    });
        }

        String activityText = ItemUtil.getActivityText(item);
        if (activityText != null) {
            subtitleView.setText(activityText);
            subtitleView.setVisibility(View.VISIBLE);
            ConfigService config = FlipboardManager.getInstance().getConfigServiceByDomain(item.getSourceDomain());
            // Show service icon
            if (config != null && "soundcloud".equals(config.id)) {
                serviceIconView.setVisibility(View.VISIBLE);
                ImageLoader.with(context).loadUrl(config.getIcon()).intoImageView(serviceIconView);
            } else {
                serviceIconView.setVisibility(GONE);
            }
        } else {
            subtitleView.setVisibility(View.GONE);
        }

        // The inverted styling goes with the black or darkened background.
        actionBar.setInverted(true);
        actionBar.bind(section, item, this);

        if (fullBleed) {
            bindPlayClick();
        }
    }

    @Override
    public boolean isDraggable() {
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener field is a single instance, so the object added here is the same one
        // removed on detach. Playback changes therefore reach the view only while it is attached.
        FlipboardManager.getInstance().getPlaybackController().addListener(this.playbackListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        FlipboardManager.getInstance().getPlaybackController().removeListener(this.playbackListener);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Each child is looked up once here. bind, the playback listener and onMeasure all
        // dereference these fields.
        this.titleView = findViewById(R.id.item_title);
        this.durationView = findViewById(R.id.item_duration);
        this.subtitleView = findViewById(R.id.item_subtitle);
        this.serviceIconView = findViewById(R.id.item_service_icon);
        this.imageView = findViewById(R.id.item_image);
        this.actionBar = findViewById(R.id.item_action_bar);
        this.playOverlay = findViewById(R.id.item_play_overlay);
        this.contentContainer = findViewById(R.id.content_container);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // A full-bleed view keeps the size that super.onMeasure chose.
        if (!fullBleed) {
            if (fullHeight == 0) {
                fullHeight = DisplayUtils.getDisplayHeight(getContext()) - getPaddingTop() - getPaddingBottom();
            }
            int contentHeight = contentContainer.getMeasuredHeight() + actionBar.getMeasuredHeight();

            // Stretch to the full height when the content already fills most of it
            int height = contentHeight <= fullHeight && (((float) contentHeight / fullHeight) >= 0.7) ?
                    fullHeight : contentHeight;
            setMeasuredDimension(getMeasuredWidth(),
                    height);
        }
    }
}
