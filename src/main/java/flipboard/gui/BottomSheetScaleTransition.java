package flipboard.gui;

import android.graphics.Color;
import android.view.View;

import com.flipboard.bottomsheet.BottomSheetLayout;

import flipboard.core.R;
import flipboard.service.FlipboardManager;
import utils.DisplayUtils;
import w7.a_2;

import androidx.core.content.ContextCompat;

public class BottomSheetScaleTransition extends a_2 {

    @Override
    public void b(float peekRatio, float peekHeight, float finalHeight, BottomSheetLayout bottomSheet, View sheet) {

        // On large screens the sheet keeps its current scale and translation.
        if (FlipboardManager.getInstance().isLargeScreen()) {
            return;
        }

        // progress is capped at 1. Scale falls from 1.0 at progress 0 to 0.9 at progress 1;
        // progress 0.5 gives 0.95.
        float progress = Math.min(peekRatio / finalHeight, 1);
        float scroll = 1.0f - progress;
        float MAGIC_NUMBER = 0.9f;
        float scale = scroll + progress * MAGIC_NUMBER;

        sheet.setScaleX(scale);
        sheet.setScaleY(scale);
        // The dark backdrop and accessibility mode 2 apply only between fully closed (0) and full
        // height. At either end the background is transparent and the mode is 0.
        if (peekRatio != 0.0f && peekRatio != bottomSheet.getHeight()) {
            bottomSheet.setBackgroundColor(ContextCompat.getColor(sheet.getContext(), R.color.gray_dark));
            DisplayUtils.setImportantForAccessibility(sheet, 2);

        } else {
            bottomSheet.setBackgroundColor(Color.TRANSPARENT);
            DisplayUtils.setImportantForAccessibility(sheet, 0);
        }

        // Offset the sheet up by half of the height lost to scaling
        float scaledHeightOffset = -(sheet.getHeight() * (1 - scale)) / 2.0f;

        // Shift the sheet down by up to 20dp as it scales
        float translateOffset = progress * 20.0f * sheet.getContext().getResources().getDisplayMetrics().density;

        sheet.setTranslationY(scaledHeightOffset + translateOffset);
    }
}
