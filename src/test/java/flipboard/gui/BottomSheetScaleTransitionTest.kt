/*
 * Checks how BottomSheetScaleTransition shrinks and dims the content behind a BottomSheetLayout
 * sheet as the sheet rises. contentUnderSheetAt builds a fresh 1000 × 2000 px layout and shows an
 * empty sheet with the transition. It then sets the sheet's translation, and backdrop reads the
 * color of the content's parent background. The cases tested give a scale of 1 at 0 px, 0.95 at
 * 1000 px and 0.9 at 2000 px.
 */
package flipboard.gui

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import flipboard.core.R
import flipboard.testing.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BottomSheetScaleTransitionTest {
    /** Shows a sheet raised by translation px over content 2000 px high; returns the content. */
    private fun contentUnderSheetAt(translation: Float): View {
        val layout = BottomSheetLayout(app)
        val content = View(app)
        layout.addView(content)
        layout.showWithSheetView(View(app), BottomSheetScaleTransition())
        // Both layouts are done by hand, so the content has its 2000 px height when the
        // translation is applied.
        layout.layout(0, 0, 1000, 2000)
        content.layout(0, 0, 1000, 2000)
        layout.setSheetTranslation(translation)
        return content
    }

    /**
     * Null when the parent has no background at all, otherwise the ColorDrawable's color.
     */
    private fun backdrop(content: View) = ((content.parent as View).background as ColorDrawable?)?.color

    @Test
    fun sheetAtHalfHeightScalesTheContentTo95Percent() {
        val content = contentUnderSheetAt(1000f)
        assertEquals(0.95f, content.scaleY, 1e-4f)
        // Up half the 100 px lost to scaling, down half of 20 dp.
        assertEquals(-50f + 10 * app.resources.displayMetrics.density, content.translationY, 1e-3f)
        // Midway, the backdrop is gray_dark and the content is hidden from accessibility services.
        assertEquals(app.getColor(R.color.gray_dark), backdrop(content))
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO, content.importantForAccessibility)
    }

    @Test
    fun closedOrFullSheetLeavesNoBackdropAndLargeScreensAreLeftAlone() {
        for ((translation, scale) in listOf(0f to 1f, 2000f to 0.9f)) {
            val content = contentUnderSheetAt(translation)
            assertEquals(scale, content.scaleX, 1e-4f)
            // Closed or at full height, the backdrop is transparent and accessibility is back to
            // auto, whatever the scale.
            assertEquals(Color.TRANSPARENT, backdrop(content))
            assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO, content.importantForAccessibility)
        }
        // "+sw600dp" adds a smallest-width qualifier to the current configuration; at that size
        // the content keeps scale 1 and no backdrop is set.
        RuntimeEnvironment.setQualifiers("+sw600dp")
        val content = contentUnderSheetAt(1000f)
        assertEquals(1f, content.scaleX)
        assertNull(backdrop(content))
    }
}
