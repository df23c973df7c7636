package rx

import android.app.Activity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable

/** Ends the stream when the activity is destroyed. */
fun <T : Any> Observable<T>.bindTo(activity: Activity): Observable<T> {
    val owner = activity as LifecycleOwner
    val destroyed = Observable.create<Unit> { emitter ->
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) emitter.onNext(Unit)
        }
        owner.lifecycle.addObserver(observer)
        emitter.setCancellable { owner.lifecycle.removeObserver(observer) }
    }.unsubscribeOn(AndroidSchedulers.mainThread())
    return takeUntil(destroyed)
}
