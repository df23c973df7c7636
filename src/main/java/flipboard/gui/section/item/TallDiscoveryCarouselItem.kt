/*
 * Carousel tile view that inflates its layout into itself, then fills in the image, title and two
 * subtitle views it inherits from BaseTileView.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View

import flipboard.core.R

class TallDiscoveryCarouselItem constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleRes: Int = 0
) : BaseTileView(context, attrs, defStyleRes) {
    /**
     * The lookups must come after inflate, because findViewById only searches children that are
     * already added.
     */
    init {
        View.inflate(context, R.layout.tall_discovery_carousel_item, this)
        imageView = findViewById(R.id.tile_image_view)
        titleView = findViewById(R.id.tile_title_view)
        primarySubTitleView = findViewById(R.id.tile_primary_subtitle_view)
        secondarySubTitleView = findViewById(R.id.tile_secondary_subtitle_view)
    }
}
