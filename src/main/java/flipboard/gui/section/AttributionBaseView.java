/*
 * Serves as the base for item attribution headers: subclasses fill the fields in setItem, and this
 * class keeps the counts and colours of the like, comment and share buttons up to date. While the
 * view is attached it observes primaryItem, and each commentary change sets the counts first and
 * then the colours. It also holds the row layout and exact-size measuring helpers that subclasses
 * use.
 */
package flipboard.gui.section;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import flipboard.activities.FlipboardActivity;
import flipboard.core.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

/**
 * An item's author header with its like, comment and share buttons: their counts follow the
 * item's commentary while the view is attached.
 */
public abstract class AttributionBaseView extends ViewGroup implements FeedItem.CommentaryChangedObserver {
    protected FlipboardActivity activity;
    protected List<View> actionButtons;
    protected Section section;
    protected FeedItem item;
    /**
     * This is the item whose commentary is observed and whose like state colours the like button;
     * it is kept apart from item.
     */
    protected FeedItem primaryItem;
    protected ImageView avatarView;
    protected FLTextView titleView;
    protected FLMediaView serviceIconView;
    protected AttributionButtonWithText likeButton;
    protected AttributionButtonWithText commentButton;
    protected AttributionButtonWithText shareButton;
    protected boolean inverted;
    protected boolean expanded;
    /**
     * Both values are in pixels and read once in the constructor; spacing is the gap layoutViews
     * leaves between views.
     */
    protected final int padding;
    protected final int spacing;

    public AttributionBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        padding = getResources().getDimensionPixelSize(R.dimen.item_space);
        spacing = getResources().getDimensionPixelSize(R.dimen.item_space_mini);
    }

    public abstract void setItem(Section section, FeedItem item);

    public abstract void setInverted(boolean inverted);

    /** Restricted sections count no likes or shares. */
    protected void setCommentary(FeedItem.Commentary commentary) {
        // section must be set before this runs; the restricted flag changes the like and share
        // counts, never the comment count.
        boolean restricted = section.isRestricted();
        // Each button may be null, so a subclass can leave out any of them.
        if (likeButton != null) {
            likeButton.setNumber(commentary.likeCount(restricted));
        }
        if (commentButton != null) {
            commentButton.setNumber(commentary.commentCount());
        }
        if (shareButton != null) {
            shareButton.setNumber(commentary.shareCount(restricted));
        }
    }

    /** The like button is highlighted while the user likes the item. */
    protected void updateColors() {
        // Before an item is set there is nothing to colour.
        if (primaryItem == null) {
            return;
        }
        // The config service is the one named by the primary item's social service.
        ConfigService service = FlipboardManager.getInstance().getConfigService(primaryItem.socialServiceName());
        if (likeButton != null) {
            likeButton.updateState(service, AttributionButtonWithText.ActionType.like, primaryItem.isLiked(), inverted);
        }
        if (commentButton != null) {
            // Only the like button ever shows as selected.
            commentButton.updateState(service, AttributionButtonWithText.ActionType.comment, false, inverted);
        }
        if (shareButton != null) {
            shareButton.updateState(service, AttributionButtonWithText.ActionType.share, false, inverted);
        }
    }

    @Override
    public void onCommentaryChanged(FeedItem changed) {
        setCommentary(changed.getCommentary());
        updateColors();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The item holds this view only while the view is attached; onDetachedFromWindow releases
        // it before the super call.
        if (primaryItem != null) {
            primaryItem.addObserver(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (primaryItem != null) {
            primaryItem.removeObserver(this);
        }
        super.onDetachedFromWindow();
    }

    /** Lays the shown views out in a row from (left, top); returns the row's height. */
    protected int layoutViews(int left, int top, List<View> views) {
        int height = 0;
        for (View view : views) {
            // GONE views take no room, while INVISIBLE ones still do; widths 40 and 30 with
            // spacing 4 from left 0 lay out at 0–40 and 44–74.
            if (view.getVisibility() != GONE) {
                view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
                left += view.getMeasuredWidth() + spacing;
                height = Math.max(height, view.getMeasuredHeight());
            }
        }
        return height;
    }

    /** Measures the view at the size its layout gives it. */
    protected static void prepareView(View view) {
        LayoutParams params = view.getLayoutParams();
        // Both sizes are used as exact pixels, so the layout params must hold real sizes.
        view.measure(MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY));
    }
}
