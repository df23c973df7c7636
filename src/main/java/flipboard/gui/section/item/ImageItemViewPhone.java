/*
 * Lays out an image card for one feed item: the image, a bottom action bar, an attribution row
 * just above it, optional topic and pinned tags, a bottom gradient, and a video button for video
 * items. bind fills the children from the item. onMeasure compares the image aspect ratio with the
 * view's ratio (or uses fullBleed) to set hasLargeImage, which picks both the inverted white
 * styling and the placement branch in onLayout. The view reads item during measure and attach, so
 * bind must come first. Clicks and long clicks on the image and the video button are passed on as
 * this view's own click and long click.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import app.location.LinkTextBuilder;

import com.flipboard.ui.core.tag.PinnedItemTag;

import flipboard.core.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.TopicTagView;
import flipboard.gui.section.ItemActionBar;
import flipboard.gui.section.ItemUtil;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.ImageLoader;

import java.util.Collections;

import util.ContextColors;
import utils.DisplayUtils;

public class ImageItemViewPhone extends ViewGroup implements AdSlot, View.OnClickListener, View.OnLongClickListener {
    /**
     * The left inset for the pinned and topic tags, read once in the constructor.
     */
    private final int miniSpacing;
    /**
     * A flag set by the caller. onMeasure ORs it with hasLargeImage to choose white text and an
     * inverted action bar.
     */
    private boolean inverted;
    private ItemActionBar actionBar;
    private PinnedItemTag pinnedTag;
    private TopicTagView topicTagView;
    private LinearLayout attributionWrapper;
    private FLMediaView serviceIconView;
    private FLTextView attributionText;
    private ImageButton videoButton;

    private Section section;
    private FeedItem item;
    private FLMediaView imageView;
    private int actionBarHeight;
    private int spacing;
    private View gradientView;
    /**
     * Forces the large-image layout in onMeasure. In the small-image branch of onLayout it also
     * pushes the image down by one action bar height.
     */
    private boolean fullBleed;

    /**
     * Written only by onMeasure. It picks the onLayout branch and the isDraggable answer, so it
     * reads false until the first measure.
     */
    private boolean hasLargeImage;

    public ImageItemViewPhone(Context context, AttributeSet attrs) {
        super(context, attrs);
        miniSpacing = getResources().getDimensionPixelSize(R.dimen.item_space_mini);
    }

    /**
     * The container sizes are fractions of the screen, and the density divides both sides and
     * cancels. For example, 1.0 x 0.5 on a 1080x2340 screen gives 1080/1170 ≈ 0.923. An image with
     * aspectRatio() 1.2 differs by 0.277, which is under 0.4, so it fits. An image at 1.5 differs
     * by 0.577 and does not fit. With no image the result is false.
     */
    public static boolean fitsAspect(FeedItem item, float containerWidth, float containerHeight) {
        Image img = item.getAvailableImage();
        if (img != null) {
            float density = FlipboardManager.getInstance().getResources().getDisplayMetrics().density;
            float containerAR = (containerWidth * DisplayUtils.getScreenWidth()) / density / ((containerHeight * DisplayUtils.getScreenHeight()) / density);
            return Math.abs(img.aspectRatio() - containerAR) < 0.4f;
        }
        return false;
    }

    /**
     * Joins up to three parts in order: the title (the stripped title, or the display title when
     * that is null), the author, and the activity text. Each part is skipped when it is empty.
     */
    private CharSequence buildAttribution(FeedItem item) {
        SpannableStringBuilder attributionBuilder = new SpannableStringBuilder();
        String title = item.getStrippedTitle();
        if (title == null) {
            title = ItemUtil.getDisplayTitle(item);
        }
        if (!TextUtils.isEmpty(title)) {
            attributionBuilder.append(title);
        }

        CharSequence authorString = null;
        FeedSectionLink authorLink = item.getAuthorSectionLink();

        // remoteid is matched as a substring. When it contains the current section's remote id,
        // the author shows as plain text instead of a link.
        if (authorLink != null && !authorLink.remoteid.contains(section.getRemoteId())) {
            String authorName = item.getAuthorDisplayName();
            authorString = LinkTextBuilder.buildLinkText(authorName, Collections.singletonList(authorLink), section, null,
                    "detail",
                    ContextCompat.getColor(getContext(), R.color.gray40), false, null);

        } else {
            authorString = item.getAuthorDisplayName();
        }

        // Don't show avatar image urls in the attribution text.
        if (!TextUtils.isEmpty(authorString) && !authorString.toString().contains("cdn.media.example")) {
            // A separator is added only after existing text. An item with only an author therefore
            // gets no leading separator.
            if (!TextUtils.isEmpty(attributionBuilder)) {
                attributionBuilder.append(getResources().getText(R.string.attribution_inline_activity_separator));
            }
            attributionBuilder.append(authorString);
        }

        // The same joining rule applies here. Title, author and activity give "title SEP author
        // SEP activity", where SEP is the separator string resource.
        String activityText = ItemUtil.getActivityText(item);
        if (!TextUtils.isEmpty(activityText)) {
            if (!TextUtils.isEmpty(attributionBuilder)) {
                attributionBuilder.append(getResources().getText(R.string.attribution_inline_activity_separator));
            }
            attributionBuilder.append(activityText);
        }

        return attributionBuilder;
    }

    /**
     * Called by the pinned observer set up in onAttachedToWindow, so its value replaces the one
     * that bind took from item.getPinned().
     */
    private void setPinnedVisible(Boolean pinned) {
        if (pinned) {
            pinnedTag.setVisibility(View.VISIBLE);
        } else {
            pinnedTag.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean supportsSwipe(int direction) {
        return true;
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
    public void bind(Section listSection, Section section, FeedItem item) {
        this.item = item;
        this.section = section;
        setTag(item);

        // videoButton exists only for video items. onMeasure and onLayout skip it while it is
        // null. A button from an earlier bind goes first.
        if (videoButton != null) {
            removeView(videoButton);
            videoButton = null;
        }
        if (item.isVideo()) {
            videoButton = new ImageButton(getContext());
            videoButton.setBackground(null);
            videoButton.setImageResource(R.drawable.ic_video_indicator);
            videoButton.setOnClickListener(this);
            addView(videoButton);
        }

        Image image = item.getAvailableImage();
        if (image != null) {
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ImageLoader.with(getContext())
                    .placeholder(R.color.gray_dark)
                    .load(image)
                    .applyDefaults()
                    .into(imageView);


            // 1280x720 is a 16:9 ratio, which gives the image view dimensions to size from when
            // the video image reports none.
            if (item.isVideo() && (image.getOriginal_width() <= 0 || image.getOriginal_height() <= 0)) {
                // Fall back to fixed dimensions when the video image has none
                imageView.setImageDimensions(1280, 720);
            }
        } else {
            // Without an image, the view shows the same gray as the loading placeholder.
            imageView.setImageResource(R.color.gray_dark);
        }

        actionBar.bind(section, item, this);

        // For a retweeted text, the original's plain text becomes the action bar caption, and the
        // attribution text is cleared, so none from an earlier bind stays.
        if (item.getPrimaryItem().isRetweetText()) {
            DisplayUtils.setTextAndVisibility(attributionText, null);
            FeedItem originalItem = item.getPrimaryItem().findOriginal();
            String caption = originalItem.getPlainText();
            if (!TextUtils.isEmpty(caption)) {
                actionBar.setCaption(originalItem, caption);
            }
        } else {
            DisplayUtils.setTextAndVisibility(attributionText, buildAttribution(item));
        }

        // The topic tag needs both a link and a non-empty title; otherwise it is hidden.
        FeedSectionLink topicSectionLink = item.getTopicSectionLink();
        if (topicSectionLink != null && !TextUtils.isEmpty(topicSectionLink.title)) {
            topicTagView.bind(section, item, topicSectionLink);
            topicTagView.setVisibility(View.VISIBLE);
        } else {
            topicTagView.setVisibility(View.GONE);
        }
        topicTagView.setSelected(true);

        // This is the initial pinned state from the item. After attach, the section's pinned
        // observer keeps it up to date.
        if (item.getPinned()) {
            pinnedTag.setVisibility(View.VISIBLE);
        } else {
            pinnedTag.setVisibility(View.GONE);
        }

        // The service icon appears only when all of these hold: the attribution text is visible,
        // the original item is not from a third-party service, its service is not the one name
        // excluded here, and the config has an icon. In every other case it is hidden.
        FeedItem primaryOriginalItem = item.getPrimaryItem().findOriginal();
        ConfigService config = FlipboardManager.getInstance().getConfigService(primaryOriginalItem
                .socialServiceName());
        if (attributionText.getVisibility() == View.VISIBLE && !primaryOriginalItem.isFromThirdPartyService()
                && !"googlereader".equals(primaryOriginalItem.getService()) && config.getIcon() != null) {
            ImageLoader.with(getContext()).loadUrl(config.getIcon()).into(serviceIconView);
            serviceIconView.setVisibility(View.VISIBLE);
        } else {
            serviceIconView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isDraggable() {
        return hasLargeImage;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Needs section and item from bind, so bind must run before the view is attached. Every
        // attach subscribes again.
        section.observePinned(this, item.getId()).subscribe(pinned -> setPinnedVisible(pinned));
    }

    @Override
    public void onClick(View view) {
        // Clicks on the image and the video button are re-dispatched as clicks on this view, so
        // one listener on the card handles both.
        performClick();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ((Activity) getContext()).registerForContextMenu(this);

        // The context menu registration above casts the context to Activity, so this view must be
        // inflated with an Activity context. Image long clicks go through performLongClick, which
        // can open that menu for this view.
        imageView = findViewById(R.id.image);
        imageView.setOnClickListener(this);
        imageView.setOnLongClickListener(this);
        spacing = getResources().getDimensionPixelSize(R.dimen.item_space);
        gradientView = findViewById(R.id.gradient_bottom);
        actionBar = findViewById(R.id.item_action_bar);
        pinnedTag = findViewById(R.id.item_image_phone_pinned_tag);
        topicTagView = findViewById(R.id.item_image_phone_topic_tag);
        attributionWrapper = findViewById(R.id.item_image_phone_attribution_wrapper);
        serviceIconView = findViewById(R.id.item_image_phone_service_icon);
        attributionText = findViewById(R.id.item_image_phone_attribution_text);
        // The top offset that a full-bleed small image keeps in onLayout.
        actionBarHeight = getResources().getDimensionPixelSize(R.dimen.action_bar_height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The height inside the vertical padding. The action bar's top is measured from this
        // value.
        int height = b - t - getPaddingTop() - getPaddingBottom();
        int left = getPaddingLeft();
        int top = getPaddingTop();

        // Align the Action bar vertically against the viewgroup
        int actionBarTop = height - actionBar.getMeasuredHeight();
        actionBar.layout(0, actionBarTop, actionBar.getMeasuredWidth(),
                actionBarTop + actionBar.getMeasuredHeight());

        // Align the attributionWrapper vertically right on top of the action bar
        attributionWrapper.layout(0, actionBarTop - attributionWrapper.getMeasuredHeight(),
                attributionWrapper.getMeasuredWidth(),
                actionBarTop);


        // Pinned/Topic positions move based on image height
        int currentNonImageHeight = actionBarTop - attributionWrapper.getMeasuredHeight();

        // Example for the small-image branch: height 1000, action bar 100 and wrapper 80 put the
        // bar at 900 and the wrapper at 820–900, so currentNonImageHeight is 820.
        if (!hasLargeImage) {
            // Center the image in the room above the attribution wrapper
            int minImageTop = top;
            if (fullBleed) {
                minImageTop += actionBarHeight;
            }

            // With a top of 0, no full bleed and spacing 16: the room is 820-16-0=804 and the
            // center is 402. A 600-tall image then spans 102–702, and the topic tag's bottom sits
            // at 702-16=686.
            int imageRoom = currentNonImageHeight - spacing - minImageTop;
            int imageCenterY = minImageTop + imageRoom / 2;
            int imageTop = imageCenterY - imageView.getMeasuredHeight() / 2;
            // An image taller than its room keeps its top at minImageTop and runs down past the
            // wrapper instead of above the padding.
            imageTop = Math.max(imageTop, minImageTop);

            imageView.layout(left, imageTop, left + imageView.getMeasuredWidth(),
                    imageTop + imageView.getMeasuredHeight());

            if (topicTagView.getVisibility() != GONE) {
                // Align to the bottom of the image with padding
                int topicTop = imageTop + imageView.getMeasuredHeight() - spacing;
                topicTagView.layout(miniSpacing, topicTop - topicTagView.getMeasuredHeight(),
                        miniSpacing + topicTagView.getMeasuredWidth(), topicTop);
            }

            if (pinnedTag.getVisibility() != GONE) {
                // Align above the attribution wrapper with padding
                int topicTop = currentNonImageHeight - spacing;
                // Make room for the topic tag below the pinned tag
                if (topicTagView.getVisibility() != GONE) {
                    // For example, a topic tag 40 tall with spacing 16 lifts the pinned tag's
                    // bottom by 56: from 804 to 748 in the example above.
                    topicTop -= topicTagView.getMeasuredHeight() + spacing;
                }
                pinnedTag.layout(miniSpacing, topicTop - pinnedTag.getMeasuredHeight(),
                        miniSpacing + pinnedTag.getMeasuredWidth(), topicTop);
            }

        } else {
            // The image fills the whole available space
            imageView.layout(left, top, left + imageView.getMeasuredWidth(),
                    top + imageView.getMeasuredHeight());

            // The image fills the area behind the tags here, so both tags stack just above the
            // attribution wrapper, with the topic tag lowest.
            if (topicTagView.getVisibility() != GONE) {
                int topicTop = currentNonImageHeight - spacing;
                topicTagView.layout(miniSpacing, topicTop - topicTagView.getMeasuredHeight(),
                        miniSpacing + topicTagView.getMeasuredWidth(), topicTop);
            }

            if (pinnedTag.getVisibility() != GONE) {
                int topicTop = currentNonImageHeight - spacing;
                if (topicTagView.getVisibility() != GONE) {
                    topicTop -= topicTagView.getMeasuredHeight() + spacing;

                }
                pinnedTag.layout(miniSpacing, topicTop - pinnedTag.getMeasuredHeight(),
                        miniSpacing + pinnedTag.getMeasuredWidth(), topicTop);
            }
        }

        // onMeasure makes the gradient visible only for a large image. Its bottom edge then lines
        // up with the image's bottom.
        if (gradientView.getVisibility() == VISIBLE) {
            gradientView.layout(0, imageView.getBottom() - gradientView.getMeasuredHeight(),
                    gradientView.getMeasuredWidth(), imageView.getBottom());
        }

        if (videoButton != null) {
            // The button is centered on the image: horizontally across the image's measured width
            // from x 0, and vertically on the image's laid-out middle.
            int buttonLeft = imageView.getMeasuredWidth() / 2 - videoButton.getMeasuredWidth() / 2;
            int buttonTop = imageView.getTop() + imageView.getMeasuredHeight() / 2 -
                    videoButton.getMeasuredHeight() / 2;
            videoButton.layout(buttonLeft, buttonTop, buttonLeft + videoButton.getMeasuredWidth(),
                    buttonTop + videoButton.getMeasuredHeight());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        return performLongClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view always takes the full size it is offered. Children are measured against it, and
        // the action bar comes first because the image and gradient heights depend on it.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int contentWidth = width - getPaddingLeft() - getPaddingRight();
        int contentHeight = height - getPaddingTop() - getPaddingBottom();

        // The action bar spans the full width including padding, and its height is capped at the
        // view's height.
        actionBar.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        measureChild(attributionWrapper, widthMeasureSpec, heightMeasureSpec);

        float bounds = width / (float) height;
        Image image = item.getAvailableImage();
        if (image != null) {
            // The image ratio minus the view ratio must be under 0.4. Take a view of 1080x1920
            // (ratio 0.5625): a 1600x900 image gives 1.215 and is not large, 1000x1000 gives
            // 0.4375 and is not large, and 800x1000 gives 0.2375 and is large. Any image narrower
            // in ratio than the view gives a negative difference and counts as large. A zero
            // height makes the float ratio Infinity or NaN, and both compare false.
            hasLargeImage = ((float) image.getOriginal_width() / (float) image.getOriginal_height()) -
                    bounds < 0.4f;
            // Full bleed always counts as a large image.
            hasLargeImage |= fullBleed;
        } else {
            hasLargeImage = false;
        }

        // A large image, or the caller's flag, switches the action bar and the attribution to
        // inverted styling with white text.
        boolean inverted = hasLargeImage || this.inverted;
        actionBar.setInverted(inverted);
        attributionText.setInverted(inverted);
        attributionText.setTextColor(inverted ? Color.WHITE : ContextColors.getAttrColor(getContext(), R.attr
                .textPrimary));

        if (hasLargeImage) {
            // A large image fills the whole padded area exactly, and the bars are drawn over it.
            imageView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
            gradientView.setVisibility(VISIBLE);
            // The gradient is 1.5 times the action bar's height; a 100-pixel bar gives a 150-pixel
            // gradient.
            gradientView.measure(widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec((int) (actionBar.getMeasuredHeight() * 1.5),
                            MeasureSpec.EXACTLY));
        } else {
            // Limit the available image height by subtracting the actionbar,
            // attributionwrapper, and an additional spacing.
            int imageConstraintHeight = contentHeight - actionBar.getMeasuredHeight()
                    - attributionWrapper.getMeasuredHeight() - spacing;

            // The image's height is capped at what is left after the bars. For example,
            // 1000-100-80-16 = 804, measured AT_MOST.
            imageView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(imageConstraintHeight,
                    MeasureSpec.AT_MOST));

            // ImageViews sometimes aren't sized appropriately at this point. In that case, we
            // instead measure them with an explicit constraint.
            if (imageView.getMeasuredHeight() == 0) {
                imageView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec
                        (imageConstraintHeight, MeasureSpec.EXACTLY));
            }
            gradientView.setVisibility(GONE);
        }

        // Tags are measured only while VISIBLE, at most the view's width and at their natural
        // height.
        if (pinnedTag.getVisibility() == VISIBLE) {
            pinnedTag.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
        }

        if (topicTagView.getVisibility() == VISIBLE) {
            topicTagView.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
        }

        // The video button exists only for video items, so it is measured only then, within the
        // padded area.
        if (videoButton != null) {
            videoButton.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST));
        }

        // The view always reports the full offered size, whatever the children measured.
        setMeasuredDimension(width, height);
    }

    /**
     * Takes effect at the next onMeasure. Nothing here requests a new layout.
     */
    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }

    /**
     * Read in onMeasure and onLayout. Like setInverted, it applies on the next measure pass.
     */
    public void setIsFullBleed(boolean fullBleed) {
        this.fullBleed = fullBleed;
    }
}
