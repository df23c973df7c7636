/*
 * Builds a list of followed sections for picking one, optionally under a header row. The sections
 * are filtered and snapshotted, in the user's order, when createView runs.
 */
package sheets

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.section.SectionAdapter
import flipboard.gui.section.SectionHeaderItem
import flipboard.gui.section.SectionItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

/** The other sections the user follows (magazines when asked; no boards), under [title], to pick one. */
class SectionPickerSheet(
        private val activity: FlipboardActivity,
        private val title: String?,
        private val includeMagazines: Boolean,
        private val onPicked: (Section) -> Unit
) {
    fun createView(): View = RecyclerView(activity).apply {
        // Table-of-contents and topic sections are always dropped, and magazines are dropped
        // unless includeMagazines is true.
        val sections = FlipboardManager.instance.user.sections.filter { !it.isToc && !it.isTopic && (includeMagazines || !it.isMagazine) }
        layoutManager = LinearLayoutManager(activity)
        adapter = SectionAdapter().apply {
            // The header row comes first and only for a non-null title; each section row reports
            // its own section when tapped.
            submit(listOfNotNull(title?.let { SectionHeaderItem(it) }) + sections.map { section ->
                SectionItem(section.title, null, null, section.image, null, R.drawable.light_gray_box, false, { onPicked(section) }, 0, 0, null)
            })
        }
    }
}
