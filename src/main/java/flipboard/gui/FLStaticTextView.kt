package flipboard.gui

import android.content.Context
import android.util.AttributeSet

/** The app's text view for short labels. */
open class FLStaticTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FLTextView(context, attrs)
