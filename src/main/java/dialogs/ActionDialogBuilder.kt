/*
 * Collects a dialog's texts, button actions, callbacks and topic options, then creates the
 * ActionDialog, which reads them from this builder.
 */
package dialogs

import android.content.Context
import android.view.View
import androidx.annotation.StringRes
import flipboard.model.TopicInfo

/**
 * Builds an ActionDialog: a title, a message and two buttons, optionally a list of topics. The
 * dismiss callback is told whether the positive button closed the dialog.
 */
class ActionDialogBuilder(
    val context: Context,
    val loading: Boolean,
    val title: String,
    val message: String,
    val positiveText: String,
    val negativeText: String?,
    val onPositive: (View) -> Unit,
    val onNegative: (View) -> Unit,
    val dismissCallback: ((Boolean) -> Unit)?
) {
    /**
     * Resolves string resources through the context. A null negative resource gives a null text,
     * so the dialog has no negative button.
     */
    constructor(
        context: Context,
        loading: Boolean,
        @StringRes title: Int,
        @StringRes message: Int,
        @StringRes positiveText: Int,
        @StringRes negativeText: Int?,
        onPositive: (View) -> Unit,
        onNegative: (View) -> Unit,
        dismissCallback: ((Boolean) -> Unit)?
    ) : this(
        context, loading, context.getString(title), context.getString(message), context.getString(positiveText),
        negativeText?.let { context.getString(it) }, onPositive, onNegative, dismissCallback
    )

    /**
     * No limit unless set, so every topic starts checked.
     */
    internal var maxSelection = Int.MAX_VALUE
    internal var topics: List<TopicInfo>? = null
    /**
     * Off by default: the topic boxes are disabled.
     */
    internal var selectable = false
    /**
     * The dialog copies this at creation. Later changes here don't reach an existing dialog,
     * though its own setFollowCallback does.
     */
    internal var followCallback: ((Set<TopicInfo>) -> Unit)? = null
    internal var saveCallback: ((Set<TopicInfo>) -> Unit)? = null

    /**
     * The dialog reads maxSelection whenever topics are set or checked, so a change after build
     * still applies to later setTopics calls.
     */
    fun setMaxSelection(maxSelection: Int) = apply { this.maxSelection = maxSelection }

    /**
     * Topics set before build fill the dialog at once, so it doesn't stay loading.
     */
    fun setTopics(topics: List<TopicInfo>) = apply { this.topics = topics }

    /** Given the chosen topics when the positive button is pressed. */
    fun setFollowCallback(callback: (Set<TopicInfo>) -> Unit) = apply { followCallback = callback }

    /** Lets the user pick among the topics; otherwise all of them are chosen. */
    fun setSelectable(selectable: Boolean) = apply { this.selectable = selectable }

    /** Given the chosen topics when the positive button is pressed, before the follow callback. */
    fun setSaveCallback(callback: (Set<TopicInfo>) -> Unit) = apply { saveCallback = callback }

    /**
     * Every call makes a new dialog from this builder.
     */
    fun build() = ActionDialog(this)

    /**
     * Returns the shown dialog so the caller can fill it later with setTopics or change its title
     * and message.
     */
    fun show() = build().also { it.show() }
}
