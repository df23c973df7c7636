/*
 * Base screen that every app activity extends. It keeps a list of live screens and an id counter,
 * both static and shared by all instances, and it wires a toolbar, a progress dialog, a one-shot
 * permission request and stacked back-key listeners. It also passes activity results and pauses to
 * LocalTopicHelper for location. onCreate adds the screen to the shared list and onDestroy removes
 * it, so finishOtherSectionActivities sees only screens between those two calls. setupToolbar must
 * run before attachToolbar, because attachToolbar reads the flag that setupToolbar stores.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ProgressBar
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import androidx.activity.result.contract.ActivityResultContracts
import app.location.LocalTopicHelper
import dagger.hilt.internal.GeneratedComponentManager
import dagger.hilt.internal.GeneratedComponentManagerHolder
import flipboard.gui.ActivityComponent
import flipboard.service.Section
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter

/** The base of the app's screens. */
open class FlipboardActivity : AppCompatActivity(), GeneratedComponentManagerHolder {

    /** How the screen's navigation shows; profiles use mode 2. */
    class Navigation {
        var mode = 0
    }

    val navigation = Navigation()
    /**
     * Each instance takes the next value of the companion counter, so ids grow from 0 in the order
     * screens are created, for the life of the process.
     */
    val activityId = nextActivityId++

    /** Set when the screen must not build itself, so onCreate stops after super. */
    var skipCreate = false
        protected set

    /** Opened from outside the app, by a link. */
    val openedExternally: Boolean
        get() = intent?.action == Intent.ACTION_VIEW

    /** Another of the app's screens lies below this one in its task. */
    val hasInternalParent: Boolean
        get() = !isTaskRoot

    /**
     * Stored by setupToolbar and read only when attachToolbar runs, so calling setupToolbar after
     * the toolbar is attached has no effect on it.
     */
    private var showUpButton = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        liveActivities += this
    }

    override fun onDestroy() {
        liveActivities -= this
        super.onDestroy()
    }

    fun setupToolbar(showUpButton: Boolean) {
        this.showUpButton = showUpButton
    }

    fun attachToolbar(toolbar: Toolbar) {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(showUpButton)
        // The navigation icon goes through the dispatcher, so a tap on it reaches any listener
        // added by addBackListener, just as the back key does.
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }
    }

    /** Finishes every other screen of the same kind that shows a section. */
    fun finishOtherSectionActivities(intent: Intent) {
        // Matches by exact runtime class, so a subclass and its parent class count as different
        // kinds; the identity check keeps this screen open.
        liveActivities.filter { it !== this && it.javaClass == javaClass }.forEach(Activity::finish)
    }

    open fun getPageName(): String = "unknown"

    open fun getCurrentSection(): Section? = null

    companion object {
        private var nextActivityId = 0
        private val liveActivities = mutableListOf<FlipboardActivity>()
    }

    private var progressDialog: AlertDialog? = null

    /** A dialog with a spinner; the one shown stays until hideProgressDialog. */
    fun progressDialogBuilder(): MaterialAlertDialogBuilder = object : MaterialAlertDialogBuilder(this) {
        // Only dialogs shown through this builder are remembered; a second show replaces the
        // reference, so hideProgressDialog dismisses only the latest one.
        override fun show(): AlertDialog = super.show().also { progressDialog = it }
    }.setView(ProgressBar(this))

    fun hideProgressDialog() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    private var permissionResult: ObservableEmitter<Boolean>? = null
    /**
     * Registered while the screen is being constructed, so the launcher exists before the screen
     * starts, as the Activity Result API requires.
     */
    private val permissionRequest = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        permissionResult?.onNext(granted)
        permissionResult?.onComplete()
    }

    /** Asks the user for the permission; emits once whether it was granted. */
    fun requestPermission(permission: String): Observable<Boolean> = Observable.create { emitter ->
        permissionResult = emitter
        // The request is launched on each subscribe, and the emitter is kept so that the result
        // callback above can deliver the single answer and complete.
        permissionRequest.launch(permission)
    }

    /**
     * The location settings screen's result (request code 120; Play services' resolutions come
     * back only here) goes back to the local-topics flow.
     */
    @Suppress("OVERRIDE_DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        LocalTopicHelper.handleLocationSettingsResult(this, requestCode, resultCode, getPageName())
    }

    /** Location updates run while a screen is in front; the resume checks start them. */
    override fun onPause() {
        super.onPause()
        LocalTopicHelper.stopLocationUpdates(this)
    }

    /** The screen is its own component manager: its Hilt fragments get their components from ActivityComponent. */
    override fun componentManager(): GeneratedComponentManager<*> = this

    override fun generatedComponent(): Any = ActivityComponent

    /** Handles the back key before the screen does; true when it did. */
    fun interface BackPressListener {
        fun onBackPressed(): Boolean
    }

    private val backCallbacks = HashMap<BackPressListener, OnBackPressedCallback>()

    /** The listener added last hears the back key first. */
    fun addBackListener(listener: BackPressListener) {
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // When the listener declines, this callback turns itself off and dispatches again,
                // so the key falls through to the next callback or to the screen's default
                // handling; it then turns back on for the next press.
                if (!listener.onBackPressed()) {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        }
        // Keyed by listener so that removeBackListener can unregister the exact callback; adding
        // the same listener again overwrites the entry, and only the newer callback can then be
        // removed.
        backCallbacks[listener] = callback
        // Tied to this screen's lifecycle, so the callback is active only while the screen is at
        // least started.
        onBackPressedDispatcher.addCallback(this, callback)
    }

    fun removeBackListener(listener: BackPressListener) {
        backCallbacks.remove(listener)?.remove()
    }

    /** Whether the screen's videos play by themselves; the feed's modules start and stop it as they show. */
    var isAutoPlaying = false
        private set

    fun startAutoPlay(muted: Boolean, restart: Boolean) {
        isAutoPlaying = true
    }

    fun stopAutoPlay() {
        isAutoPlaying = false
    }
}
