/*
 * Resolves colours for the current theme, following an attribute to its colour resource when it
 * names one.
 */
package util

import android.content.Context
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/** Colours from resources and from the theme. */
object ContextColors {
    @JvmStatic
    fun getColor(context: Context, @ColorRes colorRes: Int): Int = ContextCompat.getColor(context, colorRes)

    /** The colour the context's theme gives the attribute. */
    @JvmStatic
    fun getAttrColor(context: Context, @AttrRes attr: Int): Int {
        val value = TypedValue()
        context.theme.resolveAttribute(attr, value, true)
        // A missing attribute leaves both resourceId and data at 0, so the result is 0; an inline
        // colour has no resource id and sits in data.
        return if (value.resourceId != 0) getColor(context, value.resourceId) else value.data
    }
}
