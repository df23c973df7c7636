/*
 * Subclasses override accept to replace the handling of each value, or onMessage to keep the route
 * from accept to onMessage. Errors are swallowed either way.
 */
package rx

import io.reactivex.rxjava3.observers.DisposableObserver

/**
 * An observer for streams whose errors the caller doesn't handle: each value goes to accept,
 * whose default hands it to onMessage; errors and the end are dropped.
 */
open class SubscriberCallback<T : Any> : DisposableObserver<T>() {
    override fun onNext(t: T) = accept(t)

    open fun accept(t: T) = onMessage(t)

    open fun onMessage(message: T) {}

    override fun onError(e: Throwable) {}

    override fun onComplete() {}
}
