/*
 * Every callback is empty, so subclasses override only the ones they need.
 */
package rx

import io.reactivex.rxjava3.observers.DisposableObserver

/** An observer that only keeps the subscription; events are handled upstream. */
open class SimpleObserver<T : Any> : DisposableObserver<T>() {
    override fun onNext(t: T) {}

    override fun onError(e: Throwable) {}

    override fun onComplete() {}
}
