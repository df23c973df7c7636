/*
 * Binds a FeedItem into an attribution card: an optional reason line, an avatar, the author title
 * with a service icon, a subtitle, the status body, a retweet-author row, and dynamically added
 * like, comment and share buttons. setItem fills the views and decides which ones are visible. It
 * calls updateColors, which hides every action button for Flipboard items and sets flipboardItem,
 * and setItem reads that flag right afterward. onMeasure and onLayout place all children by hand
 * in the inherited padding and spacing units. An avatar column sits on the left, text to its
 * right, and the buttons go in a row at the bottom. When several referring status authors exist, a
 * ReferredByView replaces the single-author fields.
 */
package flipboard.gui.section;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import flipboard.activities.FlipboardActivity;
import flipboard.core.R;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLTextView;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.ImageLoader;
import flipboard.util.ItemActions;

import app.location.LinkTextBuilder;

import util.ContextColors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 作者信息合辑
 */
@Deprecated
public class AttributionServiceInfo extends AttributionBaseView {

    private FLTextView subtitleView;
    private FLTextView bodyView;
    private FLStaticTextView retweetAuthorView;
    private ImageView retweetIcon;
    /**
     * Set only when the primary item is a reshare of another item. While it is non-null, the
     * status body is not shown.
     */
    private FeedItem originalItem;
    /**
     * The retweet icon and author name, laid out together as one row below the body.
     */
    private List<View> retweetViews;
    /**
     * Created and added as a child only on the multiple-author path of setItem. Otherwise it stays
     * null, and layout and measure skip it.
     */
    private ReferredByView referredByView;
    /**
     * Set to true by updateColors when the primary item is a Flipboard item, and only ever
     * assigned true. setItem reads it after calling updateColors.
     */
    private boolean flipboardItem; // 主条目是否为 Flipboard 条目
    private FLTextView reasonView;
    /**
     * Read throughout setItem and by the click listeners, so it must be set before setItem for the
     * card to render in social-card form.
     */
    public boolean socialCard;

    public AttributionServiceInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Outside the layout editor the context must be a FlipboardActivity. Any other context
        // makes this cast throw.
        activity = isInEditMode() ? null : (FlipboardActivity) context;
        actionButtons = new ArrayList<>();
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Otherwise a tap on the card opens the detail view of the primary item in the
                // current section.
                if(socialCard)	return;  // social cards ignore clicks

                NavigationContext usageEvent = new NavigationContext(activity, section, "layout_button");
                SectionNavigator.openItem(usageEvent, new DetailTarget.ItemParams(primaryItem), false);
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // avatarView, titleView and serviceIconView are inherited fields. setItem, onMeasure and
        // onLayout all assume that these lookups found their views.
        avatarView = findViewById(R.id.attribution_avatar);
        titleView = findViewById(R.id.attribution_title);
        serviceIconView = findViewById(R.id.attribution_service_icon);
        subtitleView = findViewById(R.id.attribution_subtitle);
        bodyView = findViewById(R.id.attribution_status_body);
        retweetIcon = findViewById(R.id.retweet_icon);
        retweetAuthorView = findViewById(R.id.attribution_retweet_author);
        reasonView = findViewById(R.id.attribution_reason);
    }

    @Override
    public void setItem(final Section section, final FeedItem feedItem) {
        item = feedItem;
        this.section = section;
        setTag(feedItem);

        primaryItem = feedItem.getPrimaryItem();

        // 设置推荐理由
        int textColor;
        if (inverted) {
            textColor = ContextCompat.getColor(getContext(), R.color.white);
        } else {
            textColor = ContextColors.getAttrColor(getContext(), R.attr.textSecondary);
        }

        // Computed before the early return below, so even an item without author information can
        // still show its reason line.
        CharSequence reasonText = ItemUtil.getReasonText(feedItem, section, "sectionLink", textColor);
        if (TextUtils.isEmpty(reasonText)) {
            reasonView.setVisibility(View.GONE);
        } else {
            reasonView.setVisibility(View.VISIBLE);
            reasonView.setText(reasonText);
        }

        // 没有作者信息的情况下不用加载作者大图标与短标题, 除非使用社交卡片
        if (!feedItem.hasServiceItem() && !socialCard) {
            avatarView.setVisibility(View.GONE);
            return;
        }

        // The comparisons with original and with feedItem use reference identity, so only the same
        // object counts as not reshared.
        FeedItem original = primaryItem.findOriginal();
        ConfigService service = FlipboardManager.getInstance().getConfigService(primaryItem.socialServiceName());
        // This branch skips the title, the buttons, the body and the subtitle entirely. Only the
        // ReferredByView and the reason line remain.
        if (hasMultipleStatusAuthors(feedItem)) {
            // if there are multiple status authors, show them in a separate view instead of adding to the existing fields
            referredByView = new ReferredByView(getContext());
            referredByView.setItems(feedItem.getReferredByItems());
            addView(referredByView);
            avatarView.setVisibility(View.GONE);
        } else {
            // 设置作者名称
            titleView.setVisibility(View.VISIBLE);
            boolean isFlipboardItem = false;
            FeedSectionLink authorSectionLink = feedItem.getAuthorSectionLink();
            // Used when the item is its own primary item and has an author section link. The link
            // supplies the title and avatar, and the service icon is hidden.
            if (feedItem == primaryItem && authorSectionLink != null) {
                titleView.setText(authorSectionLink.title);
                // 设置头像
                if (authorSectionLink.image != null) {
                    avatarView.setVisibility(View.VISIBLE);
                    ImageLoader.with(activity).circleCrop().loadImage(authorSectionLink.image).into(avatarView);
                } else {
                    avatarView.setVisibility(View.GONE);
                }
                serviceIconView.setVisibility(GONE);
            } else {
                isFlipboardItem = primaryItem.getService() != null && primaryItem.getService().equals("flipboard");
                // A reshare gets a retweet row only when the card is not a social card and the
                // item is not a Flipboard item.
                if (!socialCard && original != primaryItem && !isFlipboardItem) {
                    // 如果是一篇转发的推文，则加载原始信息
                    originalItem = original;
                    String retweetAuthorName = original.getAuthorDisplayName();
                    if (!TextUtils.isEmpty(retweetAuthorName)) {
                        retweetAuthorView.setVisibility(View.VISIBLE);
                        retweetIcon.setVisibility(View.VISIBLE);
                        retweetAuthorView.setText(retweetAuthorName);
                    } else {
                        retweetAuthorView.setVisibility(View.GONE);
                        retweetIcon.setVisibility(View.GONE);
                    }

                    retweetViews = Arrays.asList(retweetIcon, retweetAuthorView);
                    service = FlipboardManager.getInstance().getConfigService(primaryItem.socialServiceName());
                }
                // Set avatar
                if (primaryItem.getAuthorImage() != null && primaryItem.getAuthorImage().getImage() != null) {
                    ImageLoader.with(activity)
                            .circleCrop()
                            .load(primaryItem.getAuthorImage().getImage())
                            .placeholder(R.drawable.avatar_default)
                            .into(avatarView);
                } else {
                    avatarView.setImageResource(R.drawable.avatar_default);
                }
                titleView.setText(primaryItem.getAuthorDisplayName());

                // The service icon is shown only for a non-Flipboard, non-googlereader item whose
                // config service has a 32px icon URL.
                if (primaryItem.getService() != null &&
                        (!primaryItem.getService().equals("googlereader")) && !isFlipboardItem &&
                        service != null && service.icon32URL != null) {
                    ImageLoader.with(getContext()).load(service.icon32URL).intoMediaView(serviceIconView);
                    serviceIconView.setVisibility(View.VISIBLE);
                } else {
                    serviceIconView.setVisibility(View.GONE);
                }
            }

            FeedSectionLink authorLink = primaryItem.getAuthorSectionLink();
            // The avatar becomes clickable only when the author link carries a remote id. Without
            // one, no listener is set.
            if (authorLink != null && authorLink.remoteid != null) {
                avatarView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UserNavigator.forLink(authorLink).open(getContext(), "layout");
                    }
                });
            }

            // Read-only users and items that cannot be liked get no like button. After a like,
            // updateColors runs so the card's colors are refreshed at once.
            if (!FlipboardManager.getInstance().getUser().isReadOnly() && primaryItem.isLikeable()) {
                likeButton = (AttributionButtonWithText) View.inflate(activity, R.layout.attribution_button_with_text, null);
                likeButton.setId(R.id.attribution_like_button);
                addView(likeButton);
                actionButtons.add(likeButton);
                likeButton.setTag(primaryItem);
                likeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ItemActions.like(primaryItem, activity, section, "layout");
                        updateColors();
                    }
                });
            }

            // Social cards never get a comment button. The click opens the same detail view as the
            // card, but passes true as the second ItemParams argument.
            if (primaryItem.getCanReply() && !socialCard) {
                commentButton = (AttributionButtonWithText) View.inflate(activity, R.layout.attribution_button_with_text, null);
                commentButton.setId(R.id.attribution_comment_button);
                addView(commentButton);
                actionButtons.add(commentButton);
                commentButton.setTag(feedItem);
                commentButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NavigationContext usageEvent = new NavigationContext(activity, section, "layout_button");
                        SectionNavigator.openItem(usageEvent, new DetailTarget.ItemParams(primaryItem, true), false);
                    }
                });
            }
            // service may have been fetched again in the reshare branch. The share button depends
            // on whichever config service is current at this point.
            if (primaryItem.canShare(service)) {
                shareButton = (AttributionButtonWithText) View.inflate(activity, R.layout.attribution_button_with_text, null);
                shareButton.setId(R.id.attribution_share_button);
                addView(shareButton);
                actionButtons.add(shareButton);
                shareButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ItemActions.share(activity, section, feedItem, socialCard ? "social_card" : "layout");
                    }
                });
            }

            if (primaryItem.getCanReply() || primaryItem.isLikeable()) {
                setCommentary(primaryItem.getCommentary());
            }

            String statusBody = primaryItem.getPlainText();
            // The body is shown only when the caption is not hidden, the item is not a reshare,
            // and the plain text is not empty. Social cards lift the line limit and turn section
            // links into links.
            if (!feedItem.getHideCaptionInAttribution() && originalItem == null && statusBody != null && statusBody.length() > 0) {
                if (socialCard) {
                    bodyView.setMaxLines(100000);
                    bodyView.setText(LinkTextBuilder.buildLinkText(statusBody, primaryItem.getSectionLinks(),
                            section, feedItem.getFlintAd(), "sectionLink", textColor, false, null));
                } else {
                    bodyView.setText(statusBody);
                }
                bodyView.setVisibility(View.VISIBLE);
            } else {
                bodyView.setVisibility(View.GONE);
            }

            // 设置副标题
            int subtitleColor = socialCard ? ContextCompat.getColor(getContext(), R.color.link_blue) : textColor;
            CharSequence subtitleText = ItemUtil.getSubtitleText(primaryItem, section, "sectionLink", subtitleColor, socialCard);
            if (TextUtils.isEmpty(subtitleText)) {
                subtitleView.setVisibility(GONE);
            } else {
                subtitleView.setVisibility(VISIBLE);
                subtitleView.setText(subtitleText);
            }

            // updateColors must run before the multi-column check below, because that check reads
            // flipboardItem, which updateColors sets.
            expanded = false;
            updateColors();
            // In multi-column sections a Flipboard item loses its avatar, and it also loses its
            // title when there is no body.
            if ((section.isMultiColumn()) && !socialCard && flipboardItem) {
                avatarView.setVisibility(GONE);
                if (bodyView.getVisibility() == GONE) {
                    titleView.setVisibility(GONE);
                }
            } else if (subtitleView.getText().toString().startsWith(titleView.getText().toString())) {
                titleView.setVisibility(GONE);
            }

            if (feedItem.getHideAvatar()) {
                avatarView.setVisibility(GONE);
            }
        }
    }

    @Override
    protected void updateColors() {
        super.updateColors();

        // Guards calls made before any item is bound, for example from setInverted.
        if (primaryItem == null) {
            return;
        }

        if (primaryItem.isFlipboardItem()) {
            // 隐藏掉所有的控制按钮
            for (View actionButton : actionButtons) {
                actionButton.setVisibility(GONE);
            }

            flipboardItem = true;
        }

        Context context = getContext();
        // The body uses white text when inverted, and the theme's primary text color otherwise.
        bodyView.setTextColor(inverted ? ContextColors.getColor(context, R.color.text_white) :
            ContextColors.getAttrColor(context, R.attr.textPrimary));
    }

    /**
     * Returns true if at least 2 referring items are statuses with an author link and a valid author image.
     */
    private static boolean hasMultipleStatusAuthors(FeedItem item) {
        // Stops as soon as a second matching item is found. For example, [valid status, link
        // without status, valid status] returns true at the third entry without reading any
        // further.
        if (!item.hasReferredByItems()) {
            return false;
        }

        int len = item.getReferredByItems().size();
        int count = 0;
        for (int i = 0; i < len; i++) {
            FeedItem referredItem = item.getReferredByItems().get(i);
            if (referredItem.isStatus() && referredItem.getAuthorSectionLink() != null
                    && referredItem.getAuthorImage() != null
                    && referredItem.getAuthorImage().hasValidUrl()) {
                count++;
            }
            if (count > 1) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left, top, right;
        top = padding;
        left = padding;

        // 头像的右边界（按头像高度计算）
        int bottom = top + avatarView.getMeasuredHeight();
        if (reasonView.getVisibility() != View.GONE) {
            // 展示推荐原因
            reasonView.layout(left, top, left+reasonView.getMeasuredWidth(), top+reasonView.getMeasuredHeight());
            // Everything below the reason line, including the avatar, starts one padding below it.
            top += reasonView.getMeasuredHeight() + padding;
        }

        // 展示图标
        if (avatarView.getVisibility() != GONE) {
            avatarView.layout(left, top, bottom, top + avatarView.getMeasuredWidth());
        }

        if (referredByView != null && referredByView.getVisibility() != View.GONE) {
            // layout the "referred by" view
            referredByView.layout(left, top, left+referredByView.getMeasuredWidth(), top+referredByView.getMeasuredHeight());
        }

        // 是否存在任何 Action（点赞等）
        boolean hasActions = false;
        for (View actionButton : actionButtons) {
            if (actionButton.getVisibility() != View.GONE) {
                hasActions = true;
                break;
            }
        }
        if (!hasActions) {
            // Used only when there are no visible buttons, the avatar shows, the body and retweet
            // row are hidden, and either the title or the subtitle is hidden. Example: an avatar
            // of 48, a title of 20 and a subtitle measured at 0 move the text down by 24 - 10 =
            // 14.
            if (avatarView.getVisibility() != GONE && (titleView.getVisibility() == GONE || subtitleView.getVisibility() == GONE) && bodyView.getVisibility() == GONE && retweetIcon.getVisibility() == GONE) {
                // Vertical-center logo in middle of text
                top += (avatarView.getMeasuredHeight() / 2) - (titleView.getMeasuredHeight() / 2) - (subtitleView.getMeasuredHeight() / 2);
            }
        }

        // 展示作者名称
        // 文字展示区域左侧为图标右侧
        if (avatarView.getVisibility() != GONE) {
            // The text column starts one padding to the right of the avatar. The avatar's height
            // serves as its width, which matches the square right edge used above.
            left = left + padding + avatarView.getMeasuredHeight();
        }
        // 设置标题位置
        right = left + titleView.getMeasuredWidth();
        bottom = top + titleView.getMeasuredHeight();
        titleView.layout(left, top, right, bottom);
        // 服务图标紧跟在标题之后
        int iconLeft = right + spacing;
        if (serviceIconView.getVisibility() != GONE) {
            right = iconLeft + serviceIconView.getMeasuredWidth();
        }
        // 服务图标与标题垂直居中对齐
        int iconMiddleOffset = (titleView.getMeasuredHeight() - serviceIconView.getMeasuredHeight()) / 2;
        serviceIconView.layout(iconLeft, top + iconMiddleOffset, right, top + iconMiddleOffset + serviceIconView.getMeasuredHeight());

        if (subtitleView.getVisibility() != GONE) {
            // bottom always tracks the lowest text line placed so far. The body and the retweet
            // row then stack from it.
            top = bottom;
            bottom = top + subtitleView.getMeasuredHeight();
            subtitleView.layout(left, top, left+subtitleView.getMeasuredWidth(), bottom);
        }

        // 显示描述
        if (bodyView.getVisibility() != GONE) {
            int bodyLeft = left;
            top = bottom;
            // With both the title and the subtitle shown, the body moves back to the left padding
            // and spans the full width below the avatar. This matches the wider body width that
            // onMeasure uses in the same case.
            if (titleView.getVisibility() != GONE && subtitleView.getVisibility() != GONE) {
                bodyLeft = padding;
                top = Math.max(avatarView.getBottom() + spacing, top);
            }
            bottom = top + bodyView.getMeasuredHeight();
            bodyView.layout(bodyLeft, top, bodyLeft+bodyView.getMeasuredWidth(), bottom);
        }

        // When the body is hidden, bottom is still the bottom of the title or subtitle, so the
        // next rows start there.
        top = bottom;
        if (retweetIcon.getVisibility() != GONE && retweetAuthorView.getVisibility() != GONE) {
            // 转发作者信息放在正文之下
            top += layoutViews(left, top, retweetViews);
        }

        // Layout the action buttons
        layoutViews(left, top + spacing, actionButtons);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view always takes the parent's full width. Only the height is computed from the
        // children.
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        // 触发子项目的 measure 操作来得到他们所需要占用的空间大小
        if (avatarView.getVisibility() != GONE) {
            // The avatar and the service icon are measured first, because their widths are
            // subtracted when deriving the width of the text column.
            AttributionBaseView.prepareView(avatarView);
        }
        if (serviceIconView.getVisibility() != GONE) {
            AttributionBaseView.prepareView(serviceIconView);
        }

        // Example: a parent of 400, an avatar of 40, an icon of 16, a padding of 8 and a spacing
        // of 4 give 400 - 40 - 16 - 32 - 8 = 304 pixels for the title and the subtitle.
        int desiredTextWidth = parentWidth - avatarView.getMeasuredWidth() - serviceIconView.getMeasuredWidth() - 4 * padding - 2 * spacing;
        int desiredHeight = 0;
        // 作者头像 + 右侧内容
        if (referredByView != null && referredByView.getVisibility() != GONE) {
            referredByView.measure(MeasureSpec.makeMeasureSpec(desiredTextWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            desiredHeight = referredByView.getMeasuredHeight();
        }
        if (titleView.getVisibility() != GONE) {
            titleView.measure(MeasureSpec.makeMeasureSpec(desiredTextWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.UNSPECIFIED));
            desiredHeight += titleView.getMeasuredHeight();
        }

        if (subtitleView.getVisibility() != GONE) {
            subtitleView.measure(MeasureSpec.makeMeasureSpec(desiredTextWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.UNSPECIFIED));
            desiredHeight += subtitleView.getMeasuredHeight();
        }

        // 主要状态区域
        if (bodyView.getVisibility() != GONE) {
            int bodyWidth = parentWidth - 2 * padding;
            // Mirrors onLayout. Beside the avatar, the body loses the avatar width plus two
            // paddings. Under a full header it is full width, and the height gains one spacing
            // instead.
            if (titleView.getVisibility() == GONE || subtitleView.getVisibility() == GONE) {
                bodyWidth -= avatarView.getMeasuredWidth() + 2 * padding;
            } else {
                // 作者区域上下间距
                desiredHeight += spacing;
            }
            bodyView.measure(MeasureSpec.makeMeasureSpec(bodyWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.UNSPECIFIED));
            desiredHeight += bodyView.getMeasuredHeight();
        }
        if (retweetIcon.getVisibility() != GONE && retweetAuthorView.getVisibility() != GONE) {
            retweetIcon.measure(MeasureSpec.makeMeasureSpec(desiredTextWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.UNSPECIFIED));
            retweetAuthorView.measure(MeasureSpec.makeMeasureSpec(desiredTextWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.UNSPECIFIED));
            // The icon and the name share one row, so only the taller of the two adds to the
            // height.
            desiredHeight += Math.max(retweetAuthorView.getMeasuredHeight(), retweetIcon.getMeasuredHeight());
        }
        if (avatarView.getVisibility() != GONE) {
            // Consider the avatar's height in desiredHeight
            desiredHeight = Math.max(avatarView.getMeasuredHeight(), desiredHeight);
        }
        if (reasonView.getVisibility() != GONE) {
            reasonView.measure(MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.UNSPECIFIED));
            // The reason line spans the full width above everything else and adds one padding
            // below itself.
            desiredHeight += reasonView.getMeasuredHeight() + padding;
        }

        // 操作按钮区域（按钮排在同一行，取最后一个可见按钮的高度）
        int minimumHeight = this.getResources().getDimensionPixelSize(R.dimen.mini_button_height);
        int actionHeight = 0;
        for (View actionButton : actionButtons) {
            if (actionButton.getVisibility() != GONE) {
                // Each button is forced to exactly mini_button_height. Any visible button
                // therefore adds that fixed height once, however many buttons there are.
                actionButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(minimumHeight, MeasureSpec.EXACTLY));
                actionHeight = actionButton.getMeasuredHeight();
            }
        }
        desiredHeight += actionHeight;

        // 底部内容区域
        if ((titleView.getVisibility() == VISIBLE || subtitleView.getVisibility() == VISIBLE) || avatarView.getVisibility() != GONE) {
            // A visible header gets padding both above and below. A card with only a body or
            // buttons gets a single padding.
            desiredHeight += padding + padding;
        } else {
            desiredHeight += padding;
        }

        setMeasuredDimension(parentWidth, desiredHeight);
    }

    @Override
    public void setInverted(boolean inverted) {
        // Colors and the inverted state of the children change only when the value actually
        // changes. The background selector below is set on every call.
        if (inverted != this.inverted) {
            this.inverted = inverted;
            updateColors();
            bodyView.setInverted(inverted);
            subtitleView.setInverted(inverted);
            reasonView.setInverted(inverted);

            if (referredByView != null) {
                referredByView.setInverted(inverted);
            }
        }

        setBackgroundResource(inverted ? R.drawable.rich_item_white_selector : R.drawable.rich_item_grey_selector);
    }
}
