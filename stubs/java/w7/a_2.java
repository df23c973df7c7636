// Stand-in for the view transformer base of the maker's own bottom-sheet library (not to be had
// here), written from its callers: BottomSheetLayout calls it with the sheet's place as it moves.
package w7;

import android.view.View;

import com.flipboard.bottomsheet.BottomSheetLayout;

public abstract class a_2 {
    /** The sheet stands translation px above the bottom, of at most maxTranslation, peeking at peekedTranslation; view is the content behind it. */
    public abstract void b(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent, View view);
}
