/*
 * An image view that, once given the image's size, measures to that aspect ratio at the offered
 * width before the bitmap arrives, cropping around the center.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Movie
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/** The app's view of an item's image, filled by ImageLoader and cropped to its bounds. */
open class FLMediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {
    private var imageWidth = 0
    private var imageHeight = 0

    init {
        scaleType = ScaleType.CENTER_CROP
    }

    /** The size of the image to come: the view takes its shape (within its height) before it loads. */
    fun setImageDimensions(width: Int, height: Int) {
        imageWidth = width
        imageHeight = height
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Falls back to normal measuring when the image size is unknown or the parent fixes the
        // height.
        if (imageWidth <= 0 || imageHeight <= 0 || MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            return super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // For example, a width of 400px with a 1200×800 image gives a height of 266, since integer
        // division drops the fraction.
        val height = width * imageHeight / imageWidth
        val maxHeight = MeasureSpec.getSize(heightMeasureSpec)
        // AT_MOST caps the height; UNSPECIFIED takes the computed height whole.
        setMeasuredDimension(width, if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) minOf(height, maxHeight) else height)
    }

    /** Plays an animated GIF, cropped like any image. */
    fun setMovie(movie: Movie) = setImageDrawable(MovieDrawable(movie).apply { start() })
}
