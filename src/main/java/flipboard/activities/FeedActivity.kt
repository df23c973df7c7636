/*
 * A base screen for feeds that supplies its own view model factory. SectionFeedViewModel gets its
 * dependencies here, and any other view model is built by reflection.
 */
package flipboard.activities

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import com.flipboard.branch.BranchProvider
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

/** A screen that shows a feed, with the view model that keeps its state. */
abstract class FeedActivity : FlipboardActivity() {

    /**
     * Screens without a feed keep this default of null.
     */
    open fun getFeedItems(): List<FeedItem>? = null

    abstract fun provideViewModel(): FeedViewModel

    /**
     * A property override, so every ViewModelProvider that uses this activity's default factory
     * goes through it.
     */
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T = when (modelClass) {
            // SectionFeedViewModel is created with a new BranchProvider and the app's
            // FlipboardManager instance.
            SectionFeedViewModel::class.java -> SectionFeedViewModel(BranchProvider(), FlipboardManager.instance) as T
            else -> modelClass.getDeclaredConstructor().newInstance()
        }
    }
}
