package flipboard.gui

import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.activities.FlipboardActivity

/** The app's bottom sheet. */
class SectionDialog(activity: FlipboardActivity) : BottomSheetDialog(activity)
