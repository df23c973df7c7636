/*
 * Static helpers for pixel sizes and view state, callable from Java through JvmStatic.
 */
package utils

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue
import android.view.View
import android.widget.TextView

/** Screen sizes and small view helpers. */
object DisplayUtils {
    /**
     * The screen sizes come from system resources, independent of any context; getDisplayHeight
     * uses the context's own metrics instead.
     */
    @JvmStatic
    fun getScreenWidth(): Int = Resources.getSystem().displayMetrics.widthPixels

    @JvmStatic
    fun getScreenHeight(): Int = Resources.getSystem().displayMetrics.heightPixels

    @JvmStatic
    fun getDisplayHeight(context: Context): Int = context.resources.displayMetrics.heightPixels

    /**
     * Converts with the context's density and truncates: 3 dp at density 2.625 gives 7.875, so 7.
     */
    @JvmStatic
    fun toPixels(dp: Int, context: Context): Int =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics).toInt()

    @JvmStatic
    fun setImportantForAccessibility(view: View, mode: Int) {
        view.importantForAccessibility = mode
    }

    /** Shows the text, or hides the view when there is none. */
    @JvmStatic
    fun setTextAndVisibility(view: TextView, text: CharSequence?) {
        // Empty text hides the view just as null does, and the text is set either way.
        view.text = text
        view.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}

/** [DisplayUtils.setTextAndVisibility] as an extension. */
fun TextView.setTextAndVisibility(text: CharSequence?) = DisplayUtils.setTextAndVisibility(this, text)
