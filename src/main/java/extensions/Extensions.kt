/*
 * Short Kotlin helpers for resource colors, HTML text and choosing RxJava schedulers.
 */
package extensions

import android.content.Context
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * Resolves the color for the context's theme on all API levels.
 */
fun Context.getColorCompat(@ColorRes colorRes: Int): Int = ContextCompat.getColor(this, colorRes)

/**
 * Moves downstream callbacks to the main thread. Where the subscription itself runs is unchanged.
 */
fun <T : Any> Observable<T>.observeOnMain(): Observable<T> = observeOn(AndroidSchedulers.mainThread())

/**
 * Decides where the subscription and upstream work run, whatever position the call has in the
 * chain.
 */
fun <T : Any> Observable<T>.subscribeOnIo(): Observable<T> = subscribeOn(Schedulers.io())

/**
 * Moves only the downstream callbacks onto the IO pool, unlike subscribeOnIo.
 */
fun <T : Any> Observable<T>.observeInBackground(): Observable<T> = observeOn(Schedulers.io())

/** The text of an HTML snippet, with its styles. */
fun parseHtml(html: String): CharSequence = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
/**
 * Runs the subscription work on the main thread.
 */
fun <T : Any> Observable<T>.subscribeOnMain(): Observable<T> = subscribeOn(AndroidSchedulers.mainThread())
