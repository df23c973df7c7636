package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ProgressBar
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
