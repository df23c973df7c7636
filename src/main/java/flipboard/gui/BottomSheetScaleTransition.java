package flipboard.gui;

import android.graphics.Color;
import android.view.View;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.ViewTransformer;

import flipboard.core.R;
import flipboard.service.FlipboardManager;
import utils.DisplayUtils;

import androidx.core.content.ContextCompat;

public class BottomSheetScaleTransition extends ViewTransformer {

    @Override
    public void transformView(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout bottomSheet, View contentView) {

        // On large screens the content keeps its current scale and translation.
        if (FlipboardManager.getInstance().isLargeScreen()) {
            return;
        }

        // progress is capped at 1. Scale falls from 1.0 at progress 0 to 0.9 at progress 1;
        // progress 0.5 gives 0.95.
        float progress = Math.min(translation / peekedTranslation, 1);
        float scroll = 1.0f - progress;
        float minScale = 0.9f;
        float scale = scroll + progress * minScale;

        contentView.setScaleX(scale);
        contentView.setScaleY(scale);
        // The dark backdrop and hiding the content from accessibility apply only between fully closed
        // (0) and full height. At either end the background is transparent and accessibility is auto.
        if (translation != 0.0f && translation != bottomSheet.getHeight()) {
            bottomSheet.setBackgroundColor(ContextCompat.getColor(contentView.getContext(), R.color.gray_dark));
            DisplayUtils.setImportantForAccessibility(contentView, View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        } else {
            bottomSheet.setBackgroundColor(Color.TRANSPARENT);
            DisplayUtils.setImportantForAccessibility(contentView, View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        }

        // Offset the content up by half of the height lost to scaling
        float scaledHeightOffset = -(contentView.getHeight() * (1 - scale)) / 2.0f;

        // Shift the content down by up to 20dp as it scales
        float translateOffset = progress * 20.0f * contentView.getContext().getResources().getDisplayMetrics().density;

        contentView.setTranslationY(scaledHeightOffset + translateOffset);
    }
}
