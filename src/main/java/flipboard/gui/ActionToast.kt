/*
 * A bar of text and buttons added to the bottom of the screen's content frame. Create it, add
 * buttons, then call show; it removes itself after five seconds or when any button is tapped.
 */
package flipboard.gui

import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import flipboard.activities.FlipboardActivity
import flipboard.core.R

/** A toast with buttons at the bottom of the screen, until a button is tapped or a few seconds pass. */
class ActionToast private constructor(private val activity: FlipboardActivity, title: String, message: String) {
    /**
     * Buttons go into this row after construction, so they can be added before or after show.
     */
    private val buttons = LinearLayout(activity)
    private val view = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(Color.DKGRAY)
        val space = activity.resources.getDimensionPixelSize(R.dimen.item_space)
        // No bottom padding, so the button row sits on the bottom edge.
        setPadding(space, space, space, 0)
        addView(TextView(activity).apply { text = title; setTextColor(Color.WHITE) })
        addView(TextView(activity).apply { text = message; setTextColor(Color.LTGRAY) })
        addView(buttons)
    }

    fun addDismissButton(@StringRes text: Int) = addActionButton(text) {}

    /** A button that closes the toast and acts. */
    fun addActionButton(@StringRes text: Int, action: () -> Unit) {
        buttons.addView(Button(activity).apply {
            setText(text)
            setOnClickListener {
                dismiss()
                action()
            }
        })
    }

    fun show() {
        activity.findViewById<FrameLayout>(android.R.id.content)
                .addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        // The delayed removal also runs after a button has already closed the toast; dismiss then
        // finds no parent and does nothing.
        view.postDelayed(::dismiss, 5000)
    }

    private fun dismiss() {
        (view.parent as? ViewGroup)?.removeView(view)
    }

    companion object {
        fun create(activity: FlipboardActivity, title: String, message: String) = ActionToast(activity, title, message)
    }
}
