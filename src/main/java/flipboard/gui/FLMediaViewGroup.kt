/*
 * Shows only the first of an item's images, loaded by ImageLoader into one FLMediaView that fills
 * the group.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import flipboard.model.Image
import flipboard.util.ImageLoader

/** The images of an item, the first filling the view. */
class FLMediaViewGroup(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val mediaView = FLMediaView(context)

    init {
        addView(mediaView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setImages(images: List<Image>) {
        // An empty list passes null to the loader.
        ImageLoader.with(context).load(images.firstOrNull()).into(mediaView)
    }
}
