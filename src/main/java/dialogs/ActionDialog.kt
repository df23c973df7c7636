/*
 * A dialog whose content is built from an ActionDialogBuilder. The positive button hands the
 * checked topics to the builder's save callback, then to the follow callback, then closes. The
 * dismiss callback runs on every close and learns whether it was a confirm. A loading dialog stays
 * unconfirmable until setTopics is called, either from the builder's topics at creation or later
 * by the caller.
 */
package dialogs

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import flipboard.core.R
import flipboard.model.TopicInfo

/**
 * The dialog an ActionDialogBuilder describes. A loading dialog shows a spinner in place of its
 * message and topics, and can't be confirmed, until setTopics fills it.
 */
class ActionDialog(private val builder: ActionDialogBuilder) : AppCompatDialog(builder.context) {
    /**
     * Inflated with no parent. The dialog window's size is set below instead.
     */
    private val view = LayoutInflater.from(context).inflate(R.layout.action_dialog, null)
    private val titleView: TextView = view.findViewById(R.id.action_dialog_title)
    private val messageView: TextView = view.findViewById(R.id.action_dialog_message)
    private val loadingView: View = view.findViewById(R.id.action_dialog_loading)
    private val topicsView: LinearLayout = view.findViewById(R.id.action_dialog_topics)
    private val positiveButton: Button = view.findViewById(R.id.action_dialog_positive)
    private var followCallback = builder.followCallback
    private var confirmed = false

    init {
        setContentView(view)
        // Makes the dialog as wide as the screen and as tall as its content.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        titleView.text = builder.title
        messageView.text = builder.message
        messageView.visibility = if (builder.loading) View.GONE else View.VISIBLE
        loadingView.visibility = if (builder.loading) View.VISIBLE else View.GONE
        // A loading dialog can't be confirmed until setTopics enables the button.
        positiveButton.isEnabled = !builder.loading
        positiveButton.text = builder.positiveText
        positiveButton.setOnClickListener { button ->
            builder.onPositive(button)
            // Set before dismiss(), so the dismiss listener reports true.
            confirmed = true
            // Each box's tag is the TopicInfo that setTopics stored. No topics gives an empty set.
            val chosen = checkBoxes().filter { it.isChecked }.map { it.tag as TopicInfo }.toSet()
            // The save callback runs before the follow callback, so work such as adding favorites
            // is done before the follow step reads the favorites count.
            builder.saveCallback?.invoke(chosen)
            followCallback?.invoke(chosen)
            dismiss()
        }
        val negativeButton: Button = view.findViewById(R.id.action_dialog_negative)
        negativeButton.text = builder.negativeText
        // A null negative text hides the button, leaving only the positive action.
        negativeButton.visibility = if (builder.negativeText == null) View.GONE else View.VISIBLE
        negativeButton.setOnClickListener { button ->
            builder.onNegative(button)
            // Closing this way leaves confirmed false.
            dismiss()
        }
        // Fires on every dismissal, including back and outside touches, which also report false.
        setOnDismissListener { builder.dismissCallback?.invoke(confirmed) }
        // Builder topics fill the list at once, which also ends a loading state.
        builder.topics?.let { setTopics(it) }
    }

    fun updateTitle(title: String) {
        titleView.text = title
    }

    fun updateMessage(message: String) {
        messageView.text = message
        // Shows the message even while the spinner is still visible.
        messageView.visibility = View.VISIBLE
    }

    /**
     * Ends the loading state and offers the topics, the first ones checked up to the maximum
     * selection; a check past the maximum is undone.
     */
    fun setTopics(topics: List<TopicInfo>) {
        // Hides the spinner but leaves the message's visibility as it was.
        loadingView.visibility = View.GONE
        positiveButton.isEnabled = true
        // Calling again replaces the previous list instead of appending to it.
        topicsView.removeAllViews()
        topics.forEachIndexed { index, topic ->
            val checkBox = CheckBox(context)
            checkBox.text = topic.title
            checkBox.tag = topic
            // For example, with maxSelection 3 and five topics, the first three start checked. The
            // default Int.MAX_VALUE checks them all.
            checkBox.isChecked = index < builder.maxSelection
            // When not selectable, the boxes are disabled, so the preset checks are the choice.
            checkBox.isEnabled = builder.selectable
            checkBox.setOnCheckedChangeListener { box, isChecked ->
                if (isChecked && checkBoxes().count { it.isChecked } > builder.maxSelection) {
                    box.isChecked = false
                }
            }
            topicsView.addView(checkBox)
        }
    }

    fun setFollowCallback(callback: (Set<TopicInfo>) -> Unit) {
        // Replaces the builder's follow callback. The positive button reads the field when
        // clicked, so a change before the click takes effect.
        followCallback = callback
    }

    /**
     * Assumes every child is a CheckBox, which holds because only setTopics adds children.
     */
    private fun checkBoxes() = (0 until topicsView.childCount).map { topicsView.getChildAt(it) as CheckBox }
}
