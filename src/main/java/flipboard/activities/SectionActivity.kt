/*
 * Shows one of the user's sections as either a feed or a space, choosing by space mode and the
 * section's own type. onCreate looks up the section from the intent. If the section has never been
 * fetched and is not local-only, it waits for a load event before calling openSection; otherwise
 * it calls openSection at once. openSection either hands off to a preselected item and finishes,
 * or has setupSectionView build a SectionViewPresenter or SpacePresenter. Lifecycle callbacks
 * forward active and restart state to that presenter, and resumePending carries a resume that
 * arrives before the presenter exists.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.lifecycle.ViewModelProvider

import checks.runResumeChecks

import extensions.getColorCompat
import extensions.observeOnMain

import flipboard.core.R
import flipboard.gui.bindView
import flipboard.gui.search.SearchPhoneActivity
import flipboard.gui.section.SectionAlerts
import flipboard.gui.section.FeedbackResultHandler
import flipboard.gui.section.SectionViewPresenter
import flipboard.gui.section.openItem
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionEventBus
import flipboard.service.loadSection
import flipboard.space.SpacePresenter

import io.reactivex.rxjava3.disposables.Disposable

import items.SectionItem

import app.boards.SectionPresenter

import rx.SimpleObserver
import rx.bindTo

/**
 * Activity for viewing a given Section.
 */
class SectionActivity : FeedActivity() {

    private lateinit var section: Section
    /**
     * Item named by the extra_item_id_to_open extra, found in the section during onCreate; it is
     * opened over the built section view, but only when no preselected single-URL item was opened
     * instead.
     */
    private var itemToOpen: FeedItem? = null
    /**
     * Null until setupSectionView runs, which may come after an asynchronous load. Lifecycle
     * forwarding therefore uses ?., and a resume before then is deferred through resumePending.
     */
    private var presenter: SectionPresenter? = null

    private val contentView: ViewGroup by bindView(R.id.section_main)
    private val loadingView: ProgressBar by bindView(R.id.section_main_loading)
    /**
     * Holds only the load-event subscription; setupSectionView disposes it, while
     * activityDisposables last until onDestroy.
     */
    private val sectionDisposables = mutableListOf<Disposable>()
    private val activityDisposables = mutableListOf<Disposable>()

    /**
     * Taken from ViewModelProvider, so navFrom and dialogShown outlive recreation of the activity,
     * and an item already opened is not opened again.
     */
    private val viewModel: SectionFeedViewModel by lazy { ViewModelProvider(this)[SectionFeedViewModel::class.java] }

    /**
     * Check if should finish.
     * Check if should setup section view.
     * Create UI
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Here super.onCreate gets a null bundle and nothing else runs, so section stays
        // uninitialized.
        if (isFinishing || skipCreate) {
            super.onCreate(null)
            return
        }

        val navFrom = intent.getStringExtra("extra_nav_from") ?: "unknown"
        // A missing section id extra throws instead of continuing with no section.
        val sectionId = requireNotNull(intent.getStringExtra("extra_section_id"))
        val flipboardManager = FlipboardManager.instance
        val section = flipboardManager.getUser().getSectionById(sectionId)
        this.section = section
        itemToOpen = section.findItemById(intent.getStringExtra("extra_item_id_to_open"))
        super.onCreate(savedInstanceState)

        // The mock carousel extra takes effect only in internal builds.
        mockHomeCarousel = intent.getBooleanExtra("mock_home_carousel", false) && flipboardManager.isInternalBuild()
        viewModel.navFrom = navFrom

        setupToolbar(true)
        setContentView(R.layout.section_main)
        loadingView.indeterminateDrawable.setColorFilter(getColorCompat(R.color.brand_red), PorterDuff.Mode.SRC_IN)
        activityDisposables += SectionAlerts.bind(this, contentView)
        // A never-fetched, non-local section has no content yet, so openSection waits for the
        // first LoadFinished or LoadFailed event; a failed load still opens the section.
        if (section.getLastFetch() == null && !section.isLocalOnly()) {
            sectionDisposables.add(section
                    .getEventBus()
                    .events()
                    .observeOnMain()
                    .doOnNext { event ->
                        if (event is Section.Event.LoadFinished || event is Section.Event.LoadFailed) {
                            // setupSectionView disposes this subscription, so later load events do
                            // not build the view a second time.
                            openSection(savedInstanceState)
                        }
                    }
                    .bindTo(this)
                    .subscribeWith(SimpleObserver()))

            // The subscription above is registered before this load starts, so an event raised by
            // the load cannot be missed; singleurl sections pass 1 here and others pass 0.
            loadSection(section, false, section.isSpace(), if (isSingleUrlSection()) 1 else 0)
        } else {
            openSection(savedInstanceState)
        }

        // Any SectionEventBus event carrying this section's id closes the activity, whether or not
        // the section view has been built yet.
        SectionEventBus.events()
                .filter { it.sectionId == sectionId }
                .bindTo(this)
                .observeOnMain()
                .doOnNext {
                    finish()
                }
                .subscribe()
    }

    private fun openSection(savedInstanceState: Bundle?) {
        // Show the Branch deep link dialog when opened from a Branch link
        if (viewModel.navFrom == "branch_deep_link") {
            viewModel.showBranchDialog(this)
        }

        // Only the first item of a singleurl section is checked. For example, items [A
        // preselected, B] yield A, while [B, A preselected] yield null.
        val validItem = if (isSingleUrlSection()) {
            section.getItems().firstOrNull()
                    ?.takeIf { it.preselected }
                    ?.toValidItem()
        } else {
            null
        }
        // The section view is built when there is no preselected item or when openPreselectedItem
        // refuses because dialogShown is already set; itemToOpen is then opened with
        // wasPreselected false.
        if (validItem == null || !openPreselectedItem(validItem, true)) {
            setupSectionView(section, viewModel.navFrom, savedInstanceState)

            itemToOpen?.toValidItem()?.let { item ->
                openPreselectedItem(item, false)
            }
        } else {
            // The preselected item takes over from this screen, so the activity closes with no
            // transition animation.
            overridePendingTransition(0, 0)
            finish()
        }
    }

    /**
     * Opens at most one item per view model: the first call sets dialogShown and returns true, and
     * every later call returns false without opening anything.
     */
    private fun openPreselectedItem(item: SectionItem<FeedItem>, wasPreselected: Boolean): Boolean {
        if (!viewModel.dialogShown) {
            viewModel.dialogShown = true
            openItem(item, section, activity = this, wasPreselected = wasPreselected, viewToAnimateFrom = null, navFrom = viewModel.navFrom)
            return true
        }
        return false
    }

    override fun onDestroy() {
        for (disposable in activityDisposables) {
            disposable.dispose()
        }
        activityDisposables.clear()
        // The section is unset when onCreate bailed out early.
        if (::section.isInitialized) section.setListener(null)
        // The presenter is destroyed before super.onDestroy, and its subscriptions were already
        // disposed above.
        presenter?.onDestroy()
        super.onDestroy()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Clears the manager's current-section record for this section when the window detaches;
        // this is skipped if onCreate returned early.
        if (::section.isInitialized) FlipboardManager.instance.updateCurrentSection(section, null)
    }

    override fun onPause() {
        super.onPause()
        // Clearing this stops setupSectionView from activating a presenter that is created while
        // the activity is paused.
        resumePending = false
        presenter?.setActive(false, true)
    }

    override fun onResume() {
        super.onResume()
        val presenter = presenter
        // A resume that comes before setupSectionView is remembered here and applied once the
        // presenter is built.
        if (presenter == null) {
            resumePending = true
        } else {
            presenter.setActive(true, true)
        }

        // Posted to the view's queue, so the checks run after onResume returns rather than inside
        // it.
        contentView.post { runResumeChecks(this) }
    }

    override fun getFeedItems(): List<FeedItem>? = presenter?.getItems()

    override fun getPageName(): String = "section"

    override fun onSearchRequested(): Boolean {
        SearchPhoneActivity.start(this, null)
        return true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The presenter's bundle is stored only when it exists and the presenter does not report
        // its state discarded; with no presenter nothing is stored. setupSectionView reads it back
        // under the same key.
        presenter?.saveState()
                ?.takeUnless { presenter?.isStateDiscarded() ?: true }
                ?.let {
                    outState.putBundle("section_presenter", it)
                }
    }

    override fun getCurrentSection(): Section {
        return section
    }

    override fun provideViewModel(): SectionFeedViewModel = viewModel

    override fun onStart() {
        super.onStart()
        val intent = intent

        if (intent.getBooleanExtra("should_finish_other_section_activities", false)) {
            // Other section activities are finished 300 ms later, with this intent passed along.
            FlipboardManager.instance.postDelayed(300L) {
                finishOtherSectionActivities(intent)
            }
        }

        // wasStopped is set in onStop, so the presenter's onRestart runs only on a start that
        // follows a stop, never on the first start.
        if (wasStopped) {
            presenter?.onRestart()
            wasStopped = false
        }
    }

    override fun onStop() {
        wasStopped = true
        super.onStop()
    }

    /**
     * Removes the loading spinner, drops the load subscription, builds the presenter and attaches
     * its view, then restores saved state and any pending resume.
     */
    private fun setupSectionView(section: Section, navFrom: String, savedInstanceState: Bundle?) {
        loadingView.visibility = View.GONE
        contentView.removeView(loadingView)
        for (disposable in sectionDisposables) {
            disposable.dispose()
        }
        sectionDisposables.clear()
        val navFromSectionId = intent.getStringExtra("extra_nav_from_section_id")
        val navFromSection = if (navFromSectionId != null) {
            FlipboardManager.instance.getUser().findSectionById(navFromSectionId)
        } else {
            null
        }
        val navFromItemId = intent.getStringExtra("extra_nav_from_item_id")
        val navFromItem =
                navFromSection?.findItemById(navFromItemId)
        val isLaunchedFromSamsung = intent.getBooleanExtra("extra_launched_from_samsung", false)
        val wasOpenSocialCard = intent.getBooleanExtra("extra_open_social_card", false)
        // The launch counts as external if any one of these three conditions holds.
        val isExternalLaunch = openedExternally || isLaunchedFromSamsung || !hasInternalParent

        val flipboardManager = FlipboardManager.instance
        val view: View
        // The feed presenter is used only when space mode is off and the section is not a space;
        // every other case gets SpacePresenter.
        if (!flipboardManager.isSpaceModeEnabled() && !section.isSpace()) {
            val sectionPresenter = SectionViewPresenter(
                    navFrom,
                    navFromSection = navFromSection,
                    navFromItem = navFromItem,
                    recordStateContualRefresh = true,
                    section = section,
                    showFollowButton = !flipboardManager.getUser().isGuest(),
                    isHeaderVisible = !section.isLocalOnly(),
                    isExternalLaunch = isExternalLaunch,
                    singleUrlSectionPicked = false,
                    mockHomeCarousel = mockHomeCarousel,
                    wasOpenSocialCard = wasOpenSocialCard,
                    shouldShowNewFollowerDialog = true,
                    activity = this
            )
            attachToolbar(sectionPresenter.toolbar)
            view = sectionPresenter.view
            presenter = sectionPresenter
        } else {
            if (section.isProfile() || section.getProfileOwner() != null) {
                // Profile sections, and sections with a profile owner, switch the navigation mode
                // before the space presenter is built.
                navigation.mode = 2
            }
            val spacePresenter = SpacePresenter(this,
                    viewModel,
                    section,
                    navFrom,
                    navFromSection,
                    navFromItem,
                    isExternalLaunch,
                    mockHomeCarousel,
                    wasOpenSocialCard,
                    resources.getDimensionPixelSize(R.dimen.spacing_32),
                    true
            )
            view = spacePresenter.view
            presenter = spacePresenter
        }
        findViewById<ViewGroup>(R.id.section_main_container).addView(view)
        // What came of feedback on the section's items shows over its view, in either presenter, while the screen lives.
        val feedbackManager = flipboardManager.feedbackManager
        // The subscription is bound to this activity, so feedback results keep showing over the
        // view until the activity ends.
        feedbackManager.eventBus.events().observeOnMain().bindTo(this).subscribe(FeedbackResultHandler(view, this, feedbackManager))
        // Receives the bundle saved in onSaveInstanceState, or null on a fresh start.
        presenter?.onCreate(savedInstanceState?.getBundle("section_presenter"))
        if (resumePending) {
            resumePending = false
            presenter?.setActive(true, true)
        }
    }

    /**
     * Matches the exact, case-sensitive feed type, so "SingleURL" would not count.
     */
    private fun isSingleUrlSection() = section.getFeedType().equals("singleurl", ignoreCase = false)

    private var wasStopped = false
    private var resumePending = false
    private var mockHomeCarousel = false

    companion object IntentFactory {
        /**
         * Builds the intent that onCreate and onStart read. Nullable ids are stored as null
         * extras, and their lookups then yield no section or item.
         */
        fun getIntent(context: Context, sectionId: String, navFrom: String, navFromSectionId: String?, navFromItemId: String?, itemIdToOpen: String?, closeOtherSections: Boolean): Intent {
            val intent = Intent(context, SectionActivity::class.java)
            intent.putExtra("extra_section_id", sectionId)
            intent.putExtra("extra_nav_from", navFrom)
            intent.putExtra("extra_nav_from_section_id", navFromSectionId)
            intent.putExtra("extra_nav_from_item_id", navFromItemId)
            intent.putExtra("extra_item_id_to_open", itemIdToOpen)
            intent.putExtra("should_finish_other_section_activities", closeOtherSections)
            return intent
        }
    }
}
