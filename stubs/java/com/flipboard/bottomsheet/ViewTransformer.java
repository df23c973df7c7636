// Stand-in for the view transformer base of the maker's own bottom-sheet library (not to be had
// here), written from its callers: BottomSheetLayout calls it with the sheet's place as it moves.
package com.flipboard.bottomsheet;

import android.view.View;

public abstract class ViewTransformer {
    /** The sheet stands translation px above the bottom, of at most maxTranslation, peeking at peekedTranslation; view is the content behind it. */
    public abstract void transformView(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent, View view);
}
