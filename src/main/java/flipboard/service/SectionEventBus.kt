/*
 * Passes section-wide events through one shared bus. Posting an id reaches everyone then
 * subscribed to events(), and earlier posts aren't replayed.
 */
package flipboard.service

import flipboard.util.EventBus
import io.reactivex.rxjava3.core.Observable

/** Section-wide events: any screen showing the section with this id closes on one. */
object SectionEventBus {
    class Event(val sectionId: String)

    private val bus = EventBus<Event>()

    fun events(): Observable<Event> = bus.events()

    fun post(sectionId: String) = bus.post(Event(sectionId))
}
