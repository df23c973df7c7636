/*
 * Checks that HiltFragmentBase gives a fragment Hilt's context wrapper, inflater context and
 * view-model factory. It also checks that injection through FragmentInjector runs only on the
 * first attach. ExampleFragment records each injectMembers call, so its list shows how often it
 * was injected and with what. attach and remove use commitNow, so each change is complete before
 * the next assertion.
 */
package flipboard.gui

import androidx.fragment.app.Fragment
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory
import dagger.hilt.android.internal.managers.ViewComponentManager.FragmentContextWrapper
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HiltFragmentBaseTest {
    /** An example fragment on HiltFragmentBase. */
    class ExampleFragment : HiltFragmentBase(), FragmentInjector {
        val injected = mutableListOf<FlipboardManager>()
        /**
         * Appends the manager it is given, one entry per injection.
         */
        override fun injectMembers(flipboardManager: FlipboardManager) = injected.plusAssign(flipboardManager)
    }

    private fun newActivity() = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()

    private fun attach(fragment: Fragment, activity: FlipboardActivity) = activity.supportFragmentManager.beginTransaction().add(fragment, null).commitNow()

    private fun remove(fragment: Fragment) = fragment.parentFragmentManager.beginTransaction().remove(fragment).commitNow()

    @Test
    fun fragmentIsInjectedOnceAndRefusesAnotherActivity() {
        val activity = newActivity()
        val fragment = ExampleFragment()
        attach(fragment, activity)
        assertTrue(fragment.context is FragmentContextWrapper)
        assertTrue(fragment.layoutInflater.context is FragmentContextWrapper)
        assertTrue(fragment.defaultViewModelProviderFactory is HiltViewModelFactory)
        // Removed and attached again to the same activity, the fragment still holds one manager,
        // the app's FlipboardManager instance.
        remove(fragment)
        attach(fragment, activity)
        assertEquals(listOf(FlipboardManager.instance), fragment.injected)
        remove(fragment)
        // Attaching the same fragment instance to a second activity throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { attach(fragment, newActivity()) }
    }
}
