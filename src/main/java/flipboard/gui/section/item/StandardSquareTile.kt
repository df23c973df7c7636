/*
 * A square tile that picks a height-constrained or width-constrained layout from a styled
 * attribute, inflates that layout into itself, and fills BaseTileView's image, title and subtitle
 * fields from it.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import flipboard.core.R

/**
 * A square tile whose layout is constrained either by its height or by its width.
 */
class StandardSquareTile @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleRes: Int = 0)
    : BaseTileView(context, attrs, defStyleRes) {

    /**
     * Assigned in init from the styled attribute before the layout choice below reads it.
     */
    private lateinit var dimensionConstrained: Dimension

    init {
        context.obtainStyledAttributes(attrs,
                R.styleable.StandardSquareTile, 0, 0)
                .let { typedArray ->
                    dimensionConstrained =
                            Dimension.values().getOrNull(
                                    typedArray.getInt(
                                            R.styleable.StandardSquareTile_dimensionConstrainted,
                                            -1)
                            ) ?: Dimension.HEIGHT

                    typedArray.recycle()
                }

        val layoutResource = when (dimensionConstrained) {
            Dimension.HEIGHT -> {
                R.layout.standard_square_aspect_tile_height_constrained
            }
            Dimension.WIDTH -> {
                R.layout.standard_square_aspect_tile_width_constrained
            }
        }

        // Inflates into this view, so the findViewById calls below find the tile's children.
        View.inflate(context, layoutResource, this)

        imageView = findViewById(R.id.tile_image_view)

        titleView = findViewById(R.id.tile_title_view)

        primarySubTitleView = findViewById(R.id.tile_primary_subtitle_view)

        secondarySubTitleView = findViewById(R.id.tile_secondary_subtitle_view)
    }
}
