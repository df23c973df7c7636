/*
 * Shows a short toast of a string resource, with the activity as context.
 */
package toast

import android.widget.Toast
import androidx.annotation.StringRes
import flipboard.activities.FlipboardActivity

object Toaster {
    fun showToast(activity: FlipboardActivity, @StringRes text: Int) = Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
}
