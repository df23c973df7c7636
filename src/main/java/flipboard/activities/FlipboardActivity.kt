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
import flipboard.service.Section

/** The base of the app's screens. */
open class FlipboardActivity : AppCompatActivity() {

    /** How the screen's navigation shows; profiles use mode 2. */
    class Navigation {
        var mode = 0
    }

    val navigation = Navigation()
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
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }
    }

    /** Finishes every other screen of the same kind that shows a section. */
    fun finishOtherSectionActivities(intent: Intent) {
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
        override fun show(): AlertDialog = super.show().also { progressDialog = it }
    }.setView(ProgressBar(this))

    fun hideProgressDialog() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    /** Handles the back key before the screen does; true when it did. */
    fun interface BackPressListener {
        fun onBackPressed(): Boolean
    }

    private val backCallbacks = HashMap<BackPressListener, OnBackPressedCallback>()

    /** The listener added last hears the back key first. */
    fun addBackListener(listener: BackPressListener) {
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (!listener.onBackPressed()) {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        }
        backCallbacks[listener] = callback
        onBackPressedDispatcher.addCallback(this, callback)
    }

    fun removeBackListener(listener: BackPressListener) {
        backCallbacks.remove(listener)?.remove()
    }
}
