/*
 * Shows a discovery module as a titled grid of four fixed tile views, binding the module's child
 * items to the tiles in order through DiscoveryGridTileBinder.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import flipboard.core.R
import utils.setTextAndVisibility

class DiscoveryModuleGrid @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : BaseDiscoveryModuleView(context, attrs, defStyleAttr) {

    private val rootView =
            LayoutInflater.from(context).inflate(R.layout.discovery_module_grid, this)

    private val titleView: TextView = rootView.findViewById(R.id.discovery_module_grid_title)

    private val tileViews = listOf<BaseTileView>(
            rootView.findViewById(R.id.discovery_module_grid_tile_one),
            rootView.findViewById(R.id.discovery_module_grid_tile_two),
            rootView.findViewById(R.id.discovery_module_grid_tile_three),
            rootView.findViewById(R.id.discovery_module_grid_tile_four))

    override fun bindItems() {
        titleView.setTextAndVisibility(getItem().title)

        // zip stops at the shorter list, so 6 items fill the 4 tiles and the extras are dropped.
        // With 2 items, tiles three and four are left untouched, and null items bind nothing.
        feedItem.items?.zip(tileViews)?.forEach { (item, tileView) ->
            DiscoveryGridTileBinder(tileView, section, "discovery_module_grid")
                    .bind(item)
        }
    }
}
