/*
 * Configures one image request through chained setters, then runs it against a view.
 * intoObservable shows the placeholder and tags the view with the URL. It then fetches and decodes
 * the bytes on an IO thread with one shared HTTP client. Back on the main thread, it sets the
 * image only while the view still carries that tag. into and its aliases run the same chain and
 * drop its errors.
 */
package flipboard.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Movie
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import androidx.annotation.DrawableRes
import flipboard.gui.FLMediaView
import flipboard.model.Image
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Loads images from their URLs into image views: fetched and decoded in the background, set on
 * the main thread. A view shows its placeholder until its image comes, and keeps it when none does.
 */
class ImageLoader private constructor(private val context: Context) {

    /**
     * Builder state: each setter changes it and returns this same loader, so a later call
     * overrides an earlier one.
     */
    private var url: String? = null
    private var circle = false
    @DrawableRes
    private var placeholder = 0
    /** The fetched image as an animation, when it is a GIF (a media view then plays it). */
    private var movie: Movie? = null

    fun load(image: Image?) = apply { url = image?.bestUrl }

    fun load(url: String?) = apply { this.url = url }

    fun loadUrl(url: String?) = load(url)

    fun loadImage(image: Image?) = load(image)

    fun circleCrop() = apply { circle = true }

    fun placeholder(@DrawableRes res: Int) = apply { placeholder = res }

    fun into(view: ImageView) {
        // Errors are swallowed, so a failed fetch leaves the placeholder, or whatever the view
        // held, in place.
        intoObservable(view).subscribe({}, {})
    }

    fun intoMediaView(view: ImageView) = into(view)

    fun intoImageView(view: ImageView) = into(view)

    /** Sets the image into the view and hands it on. */
    fun intoObservable(view: ImageView): Observable<BitmapDrawable> {
        if (placeholder != 0) view.setImageResource(placeholder)
        // With no URL the view keeps only the placeholder, and the stream completes empty.
        val url = url ?: return Observable.empty()
        // The tag records which request the view waits on. If the view is given a newer URL before
        // this fetch ends, the filter below drops this result.
        view.tag = url
        return Observable.fromCallable { fetch(url) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter { view.tag == url }
                .map { bitmap -> BitmapDrawable(context.resources, if (circle) circle(bitmap) else bitmap) }
                .doOnNext { view.setImageDrawable(it) }
                .doOnNext { movie?.let { if (view is FLMediaView) view.setMovie(it) } }
    }

    private fun fetch(url: String): Bitmap {
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            val bytes = response.body()!!.bytes()
            // A non-success HTTP code throws, and the throw becomes the stream's error.
            check(response.isSuccessful) { "image $url: ${response.code()}" }
            movie = Movie.decodeByteArray(bytes, 0, bytes.size)
            // Bytes that don't decode to a bitmap also end the stream in an error.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: throw IllegalStateException("image $url can't be decoded")
        }
    }

    private fun circle(bitmap: Bitmap): Bitmap {
        // Example: a 300x200 bitmap gives a 200x200 output with a circle of radius 100 at (100,
        // 100). The shader isn't moved, so the circle shows the bitmap's left 200x200 part.
        val size = minOf(bitmap.width, bitmap.height)
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP) }
        Canvas(out).drawCircle(size / 2f, size / 2f, size / 2f, paint)
        return out
    }

    companion object {
        private val client = OkHttpClient()

        @JvmStatic
        fun with(context: Context) = ImageLoader(context)

        @JvmStatic
        fun get(context: Context) = with(context)
    }

    /** The app's defaults: a full, uncropped image. */
    fun applyDefaults() = apply { circle = false }
}
