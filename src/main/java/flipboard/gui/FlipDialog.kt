/*
 * A thin wrapper over MaterialAlertDialogBuilder: create sets the title and message,
 * setPositiveButton returns the same wrapper for chaining, and display builds and shows the alert.
 */
package flipboard.gui

import android.content.Context
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** A plain alert: a title, a message and the buttons set on it. */
class FlipDialog private constructor(private val builder: MaterialAlertDialogBuilder) {

    /** A button that only closes the alert. */
    fun setPositiveButton(@StringRes text: Int) = apply { builder.setPositiveButton(text, null) }

    /**
     * Each call shows a new dialog built from the same builder.
     */
    fun display(): AlertDialog = builder.show()

    companion object {
        fun create(context: Context, title: String, message: String) =
            FlipDialog(MaterialAlertDialogBuilder(context).setTitle(title).setMessage(message))
    }
}
