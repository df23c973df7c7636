/*
 * Abstract base for discovery module views: bind stores the feed item and section, then calls the
 * subclass's bindItems, so subclasses can read both fields there. The defaults report no top
 * offset, no full bleed, and hand the active flag straight back.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.FeedItem
import flipboard.service.Section
import activation.ModuleItemView

abstract class BaseDiscoveryModuleView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), AdSlot, ModuleItemView {

    /**
     * Assigned only in bind, so reading it before bind, including through getItem, throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var feedItem: FeedItem

    protected var section: Section? = null


    /**
     * Tracks the tiles viewed in this module; assigned after inflation by the module holder.
     */
    var sectionViewUsageTracker: SectionViewUsageTracker? = null


    override fun getItem(): FeedItem = feedItem



    override fun applyTopOffset(offset: Int): Boolean = false

    override fun setActive(active: Boolean): Boolean = active


    override fun getView(): View = this


    override fun bind(parentSection: Section?, section: Section, item: FeedItem) {
        feedItem = item

        this.section = section

        bindItems()
    }

    abstract fun bindItems()

    override fun isFullBleed(): Boolean = false
}
