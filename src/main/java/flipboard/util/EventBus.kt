/*
 * Wraps a PublishSubject, serialized so that posts from several threads reach subscribers one at a
 * time. Late subscribers miss earlier events.
 */
package flipboard.util

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

/** Hands posted events to every subscriber of events(). */
class EventBus<E : Any> {
    private val subject = PublishSubject.create<E>().toSerialized()

    fun events(): Observable<E> = subject

    fun post(event: E) = subject.onNext(event)
}
