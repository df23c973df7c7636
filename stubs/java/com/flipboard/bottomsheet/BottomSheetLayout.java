// Stand-in for the layout of the maker's own bottom-sheet library (not to be had here), written
// from its callers: its first child is the content, a shown sheet rises over it from the bottom,
// and each move of the sheet calls the view transformer on the content.
package com.flipboard.bottomsheet;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class BottomSheetLayout extends FrameLayout {
    private View sheet;
    private ViewTransformer transformer;

    public BottomSheetLayout(Context context) {
        super(context);
    }

    /** Adds the sheet over the content; setSheetTranslation places it. */
    public void showWithSheetView(View sheet, ViewTransformer transformer) {
        this.sheet = sheet;
        this.transformer = transformer;
        addView(sheet);
    }

    /** Moves the sheet to stand translation px above the bottom; it peeks at full height. */
    public void setSheetTranslation(float translation) {
        sheet.setTranslationY(getHeight() - translation);
        transformer.transformView(translation, getHeight(), getHeight(), this, getChildAt(0));
    }
}
