package flipboard.activities

import androidx.lifecycle.ViewModel

/** The state of a feed screen that outlives configuration changes. */
open class FeedViewModel : ViewModel()
