/*
 * Extension functions that end an Rx stream at a lifecycle boundary by taking it until a signal
 * stream emits. Each signal registers its listener only when subscribed and removes it on
 * disposal, with the removal moved to the main thread.
 */
package rx

import android.app.Activity
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer

/** Ends the stream when the activity is destroyed. */
fun <T : Any> Observable<T>.bindTo(activity: Activity): Observable<T> {
    // Throws ClassCastException unless the activity is a LifecycleOwner.
    val owner = activity as LifecycleOwner
    val destroyed = Observable.create<Unit> { emitter ->
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) emitter.onNext(Unit)
        }
        owner.lifecycle.addObserver(observer)
        emitter.setCancellable { owner.lifecycle.removeObserver(observer) }
    }.unsubscribeOn(AndroidSchedulers.mainThread())
    // When destroyed emits, takeUntil completes the stream downstream and disposes both the source
    // and the signal.
    return takeUntil(destroyed)
}

/** Ends the stream when the view is detached from its window. */
fun <T : Any> Observable<T>.bindTo(view: View): Observable<T> {
    // Only a detach that happens after subscribing ends the stream; a view that is already
    // detached waits for its next detach.
    val detached = Observable.create<Unit> { emitter ->
        val listener = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}

            override fun onViewDetachedFromWindow(v: View) = emitter.onNext(Unit)
        }
        view.addOnAttachStateChangeListener(listener)
        emitter.setCancellable { view.removeOnAttachStateChangeListener(listener) }
    }.unsubscribeOn(AndroidSchedulers.mainThread())
    return takeUntil(detached)
}

/** [bindTo] for Java callers, as a transformer for compose(). */
object LifecycleUtil {
    @JvmStatic
    fun <T : Any> bindToView(view: View): ObservableTransformer<T, T> = ObservableTransformer { it.bindTo(view) }
}
