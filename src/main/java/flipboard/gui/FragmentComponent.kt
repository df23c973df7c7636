/*
 * Lets Hilt's fragment component manager reach a fragment component through ActivityComponent: the
 * builder it hands out returns one shared FragmentComponentImpl whatever the fragment, and that
 * component injects a fragment by calling its injectMembers with FlipboardManager.instance. The
 * same object gives the view-model entry point an internal factory built with an empty map, so no
 * Hilt view model is ever made.
 */
package flipboard.gui

import androidx.fragment.app.Fragment
import dagger.hilt.android.internal.builders.FragmentComponentBuilder
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory
import dagger.hilt.android.internal.managers.FragmentComponentManager
import dagger.hilt.internal.GeneratedComponent
import flipboard.service.FlipboardManager
import dagger.hilt.android.components.FragmentComponent as HiltFragmentComponent

/** A Hilt fragment's component: it injects the fragment once it is attached (see HiltFragmentBase). */
interface FragmentComponent {
    fun inject(injector: FragmentInjector)
}

/** A fragment that its component fills in. */
interface FragmentInjector {
    fun injectMembers(flipboardManager: FlipboardManager)
}

/**
 * An activity's component, written by hand where Hilt would generate it: it builds the component
 * of each Hilt fragment attached to the activity.
 */
object ActivityComponent : GeneratedComponent, FragmentComponentManager.FragmentComponentBuilderEntryPoint {
    override fun fragmentComponentBuilder() = object : FragmentComponentBuilder {
        // The fragment is not kept; returning the builder itself keeps the builder chain going.
        override fun fragment(fragment: Fragment) = this

        override fun build(): HiltFragmentComponent = FragmentComponentImpl
    }

    private object FragmentComponentImpl : FragmentComponent, HiltFragmentComponent, GeneratedComponent, DefaultViewModelFactories.FragmentEntryPoint {
        /**
         * FlipboardManager.instance is read at each injection, not when this object is created.
         */
        override fun inject(injector: FragmentInjector) = injector.injectMembers(FlipboardManager.instance)

        // No view model is a Hilt one, so every one comes from the fragment's own factory and
        // the view-model component is never built.
        override fun getHiltInternalFactoryFactory() = DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(emptyMap(), null)
    }
}
