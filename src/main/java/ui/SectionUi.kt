/*
 * Builds a scrolling sheet of tappable rows in a section dialog, plus a snackbar helper.
 * Constructing SectionUi shows the dialog at once, with a hidden progress bar first. addItem then
 * appends rows below it, and each row is wired to its action item through a holder of its views.
 */
package ui

import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.annotation.StringRes
import com.google.android.material.snackbar.Snackbar
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.SectionDialog
import flipboard.gui.section.FeedbackActions.ActionItem

/** A sheet of rows over the screen: the item's more menu and the sheets it leads to. Shown when made. */
class SectionUi(private val activity: FlipboardActivity) {
    val dialog = SectionDialog(activity)
    /** The rows picked so far. */
    val selected = mutableSetOf<ActionItem>()
    /** Called when a row changed what the sheet edits. */
    var onChange: () -> Unit = {}
    private val rows = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    /**
     * It is added before any row, so when it shows it always sits at the top.
     */
    private val progress = ProgressBar(activity).apply { visibility = View.GONE }

    init {
        rows.addView(progress)
        dialog.setContentView(ScrollView(activity).apply { addView(rows) })
        dialog.show()
    }

    fun setLoading(loading: Boolean) {
        progress.visibility = if (loading) View.VISIBLE else View.GONE
    }

    /** Adds the row: its title, and a checkmark kept hidden until the row is picked. */
    fun addItem(item: ActionItem) {
        // The same spacing pads every side of the title.
        val space = activity.resources.getDimensionPixelSize(R.dimen.item_space)
        val title = TextView(activity).apply {
            text = item.title
            textSize = 16f
            setPadding(space, space, space, space)
        }
        val checkmark = ImageView(activity).apply {
            setImageResource(android.R.drawable.checkbox_on_background)
            // INVISIBLE rather than GONE keeps the checkmark's space, so titles line up whether or
            // not a row is picked.
            visibility = View.INVISIBLE
        }
        val row = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            // Zero width with weight 1 gives the title all the width the checkmark leaves.
            addView(title, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(checkmark)
        }
        val holder = ActionItemViewHolder(row, title, checkmark)
        // The item's action gets the row's views first, so it can change them, such as the
        // checkmark.
        row.setOnClickListener {
            item.onClick(holder)
            // Rows with a link keep the sheet open; rows without one close it after their action.
            if (item.link == null) dialog.dismiss()
        }
        rows.addView(row)
    }
}

/** A sheet row's views. */
class ActionItemViewHolder(val container: View, val titleView: TextView, val checkmark: View)

object MessageHelper {
    /** Shows the message at the bottom of the view's screen for a while (callers give no action). */
    fun show(view: View, activity: FlipboardActivity, @StringRes message: Int, @Suppress("UNUSED_PARAMETER") action: (() -> Unit)?) {
        // The message resource is resolved through the activity, and Snackbar finds a suitable
        // parent from the view.
        Snackbar.make(view, activity.getString(message), Snackbar.LENGTH_LONG).show()
    }
}
