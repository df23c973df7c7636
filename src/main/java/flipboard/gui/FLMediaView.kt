package flipboard.gui

import android.content.Context
import android.graphics.Movie
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/** The app's view of an item's image, filled by ImageLoader and cropped to its bounds. */
open class FLMediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {
    init {
        scaleType = ScaleType.CENTER_CROP
    }

    /** Plays an animated GIF, cropped like any image. */
    fun setMovie(movie: Movie) = setImageDrawable(MovieDrawable(movie).apply { start() })
}
