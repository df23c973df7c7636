/*
 * Shows one attribution action (comment, like, share or flip) as an icon plus an optional count
 * label. The two child views are looked up in onFinishInflate, so updateState and setNumber work
 * only on an inflated instance. updateState chooses the icon for the action type, using the config
 * service for every type except flip, then tints it and colors the label.
 */
package flipboard.gui.section;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import flipboard.core.R;
import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLStaticTextView;
import flipboard.model.ConfigService;

import itemutils.AttributionIcons;

public class AttributionButtonWithText extends LinearLayout {

	public enum ActionType {
		comment, like, share, flip
	}

	/**
	 * Null until onFinishInflate binds it to R.id.image. The same holds for label with R.id.text.
	 */
	private FLChameleonImageView icon;

	private FLStaticTextView label;

	public AttributionButtonWithText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void updateState(ConfigService service, ActionType type, boolean highlight, boolean inverted) {
		switch (type) {
		case like:
			icon.setImageResource(AttributionIcons.getLikeIcon(service));
			break;
		case share:
			icon.setImageResource(AttributionIcons.getShareIcon(service));
			break;
		case comment:
			icon.setImageResource(AttributionIcons.getCommentIcon(service));
			break;
		case flip:
			icon.setImageResource(AttributionIcons.getFlipIcon());
			break;
		}
		AttributionIcons.applyTint(icon, inverted, highlight);

		// Highlight wins over inverted. A highlighted button uses brand red even on an inverted
		// background.
		if (highlight) {
			label.setTextColor(ContextCompat.getColor(getContext(), R.color.brand_red));
		} else if (inverted){
			label.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
		} else {
			label.setTextColor(ContextCompat.getColor(getContext(), R.color.grey_text_attribution));
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		icon = findViewById(R.id.image);
		label = findViewById(R.id.text);
	}

	public void setNumber(int number) {
		// Counts of zero or less hide the label entirely instead of showing "0".
		if (number > 0) {
			label.setVisibility(VISIBLE);
			label.setText(String.valueOf(number));
		} else {
			label.setVisibility(GONE);
		}
	}
}
