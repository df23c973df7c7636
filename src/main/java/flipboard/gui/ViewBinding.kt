/*
 * Gives activities and views property delegates that find a view by id on first read and keep it,
 * plus a pixel dimension read lazily.
 */
package flipboard.gui

import android.app.Activity
import android.view.View
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/** A view looked up by id on first use and kept. */
private class LazyView<T, V : View>(private val find: (T) -> View?, private val id: Int) : ReadOnlyProperty<T, V> {
    private var view: V? = null

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: T, property: KProperty<*>): V {
        // Only a found view is kept, so a missing one throws with the property's name on every
        // read; a view of the wrong type fails where it is used.
        return view ?: (find(thisRef) as V? ?: throw IllegalStateException("View ${property.name} not found")).also { view = it }
    }
}

fun <V : View> Activity.bindView(id: Int): ReadOnlyProperty<Activity, V> = LazyView({ it.findViewById(id) }, id)

fun <V : View> View.bindView(id: Int): ReadOnlyProperty<View, V> = LazyView({ it.findViewById(id) }, id)

/**
 * Without this name the function would compile to the same JVM signature, bindView(View, int), as
 * the View extension above.
 */
@JvmName("bindViewIn")
fun <V : View> bindView(view: View, id: Int): ReadOnlyProperty<Any?, V> = LazyView({ view.findViewById(id) }, id)

/** A dimension of the view's resources in pixels, read on first use. */
fun View.bindDimen(id: Int): Lazy<Int> = lazy { resources.getDimensionPixelSize(id) }
