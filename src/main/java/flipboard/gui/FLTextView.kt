/*
 * The app's base text view: it switches to link movement when given clickable text and offers a
 * text shadow for use on dark or image backgrounds.
 */
package flipboard.gui

import android.content.Context
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** The app's text view. */
open class FLTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    /** Text with links (clickable spans) takes taps on them. */
    override fun setText(text: CharSequence?, type: BufferType?) {
        super.setText(text, type)
        if (text is Spanned && text.getSpans(0, text.length, ClickableSpan::class.java).isNotEmpty()) {
            // Set only when links are present, and plain text set later leaves the movement method
            // in place.
            movementMethod = LinkMovementMethod.getInstance()
        }
    }

    /** Shadows the text, so that light text reads over images. */
    fun setShadow(shadow: Boolean) {
        // Turning the shadow off uses a zero radius, which removes the shadow layer.
        if (shadow) setShadowLayer(2f, 0f, 1f, 0x80000000.toInt()) else setShadowLayer(0f, 0f, 0f, 0)
    }

    /** Suits the text to a dark or image background. */
    open fun setInverted(inverted: Boolean) = setShadow(inverted)
}
