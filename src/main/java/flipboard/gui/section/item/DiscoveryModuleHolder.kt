/*
 * Wraps a discovery module view for use as a section item. It inflates a carousel or grid layout,
 * finds the BaseDiscoveryModuleView inside it, and passes the usage tracker to that view. Binding,
 * activity and item lookups are delegated to that inner view, while getView returns the whole
 * inflated layout.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.core.R
import flipboard.gui.section.SectionPageTemplates
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.service.Section
import activation.ModuleItemView

/**
 * A view holder for discovery module elements that can display either a [DiscoveryModuleGrid]
 * or a [DiscoveryModuleCarousel] with the given [ModuleLayout]
 */
class DiscoveryModuleHolder(
        context: Context,
        parent: ViewGroup?,
        sectionViewUsageTracker: SectionViewUsageTracker?,
        pageTemplate: SectionPageTemplate?,
        discoveryModuleDisplayStyle: ModuleLayout
) : AdSlot, ModuleItemView {

    private val parentView: View

    private val discoveryModuleContainer: BaseDiscoveryModuleView

    init {
        // For carousels, the default page template gets the square-aspect layout and any other
        // template, including null, gets the tall one.
        when (discoveryModuleDisplayStyle) {
            ModuleLayout.CAROUSEL -> {
                val resourceLayout =
                        if (pageTemplate == SectionPageTemplates.default)
                            R.layout.standard_square_aspect_disco_mod_carousel
                        else
                            R.layout.tall_large_aspect_disco_mod_carousel

                // With attachToRoot false, the parent only supplies layout params; whoever calls
                // getView adds the view.
                parentView =
                        LayoutInflater.from(context).inflate(resourceLayout, parent, false)

                // The !! throws if the inflated layout lacks a discovery_module_view.
                discoveryModuleContainer =
                        parentView.findViewById<BaseDiscoveryModuleView>(R.id.discovery_module_view)!!
            }
            ModuleLayout.GRID -> {
                parentView =
                        LayoutInflater.from(context)
                                .inflate(R.layout.standard_square_aspect_disco_mod_grid,
                                        parent,
                                        false)

                discoveryModuleContainer =
                        parentView.findViewById<BaseDiscoveryModuleView>(R.id.discovery_module_view)!!
            }
        }

        // The module view has no tracker until this point, so tracking before this assignment
        // would return early.
        discoveryModuleContainer.sectionViewUsageTracker = sectionViewUsageTracker
    }

    override fun applyTopOffset(offset: Int): Boolean = false

    /**
     * Delegates to the inner view, which for a carousel also toggles autoplay and scroll tracking.
     */
    override fun setActive(active: Boolean): Boolean = discoveryModuleContainer.setActive(active)

    override fun getItem(): FeedItem = discoveryModuleContainer.getItem()

    override fun bind(parentSection: Section?, section: Section, item: FeedItem) {
        discoveryModuleContainer.bind(parentSection, section, item)
    }

    override fun isFullBleed(): Boolean = false

    /**
     * Returns the inflated outer layout rather than the inner module view, so the whole layout is
     * what gets placed in the section.
     */
    override fun getView(): View = parentView
}
