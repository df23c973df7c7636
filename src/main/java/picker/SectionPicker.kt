/*
 * Builds a one-shot list of the user's followed topics with an action row at the end. The rows and
 * their picked state are computed when createView runs, so later follows or picks don't change a
 * view already built.
 */
package picker

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.section.SectionActionItem
import flipboard.gui.section.SectionAdapter
import flipboard.gui.section.SectionItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

/** A topic to pick. */
class SectionPickerItem(val remoteId: String)

/**
 * The topics the user follows, to pick one; those [isPicked] says are picked already show checked
 * and can't be picked again. The last row asks for other sections ([onMore]).
 */
class SectionPicker(
        private val activity: FlipboardActivity,
        private val onPicked: (List<SectionPickerItem>) -> Unit,
        private val isPicked: (Section) -> Boolean,
        private val onMore: (SectionPicker) -> Unit
) {
    fun createView(): View = RecyclerView(activity).apply {
        layoutManager = LinearLayoutManager(activity)
        adapter = SectionAdapter().apply {
            // Topics keep the user's order. Each topic's picked state is read once here; a picked
            // row ignores taps and shows the checked drawable.
            submit(FlipboardManager.instance.user.sections.filter { it.isTopic }.map { topic ->
                val picked = isPicked(topic)
                // A tap reports a one-item list holding just this topic's remote id.
                SectionItem(topic.title, null, null, topic.image, null, R.drawable.light_gray_box, false, { if (!picked) onPicked(listOf(SectionPickerItem(topic.remoteId))) },
                        if (picked) android.R.drawable.checkbox_on_background else 0, 0, null)
            } + SectionActionItem(activity.getString(R.string.more_sections_title), activity.getString(R.string.more_sections_description), R.drawable.ic_add_source) {
                // The picker passes itself to the handler.
                onMore(this@SectionPicker)
            })
        }
    }
}
