/*
 * Models the section switcher's rows as a sealed set: headers, action rows and sections. A
 * RecyclerView adapter shows them all with one shared row layout. Because every row type reuses
 * the same holder views, bind first puts every part that a type may change back to a neutral
 * state, then fills in only what that type uses.
 */
package flipboard.gui.section

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.AttrRes
import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import flipboard.model.Image
import flipboard.util.ImageLoader
import util.ContextColors
import utils.DisplayUtils

/** A row of the section switcher's lists. */
sealed class SectionListItem

/** A group's title, with an optional action at its end. */
class SectionHeaderItem(val title: String?, val actionText: String? = null, val onAction: (() -> Unit)? = null) : SectionListItem()

/** A row that starts an action. */
class SectionActionItem(val title: String, val description: String, @DrawableRes val icon: Int, val onClick: () -> Unit) : SectionListItem()

/** A section: its image (or the link's image, or the placeholder), texts, and an optional action icon at its end. */
class SectionItem(
        val title: String?,
        val description: String?,
        val secondary: String?,
        val image: Image?,
        val linkImage: Image?,
        @DrawableRes val placeholder: Int,
        val round: Boolean,
        val onClick: () -> Unit,
        @DrawableRes val actionIcon: Int,
        @AttrRes val actionTint: Int,
        val onAction: (() -> Unit)?
) : SectionListItem()

/**
 * All rows share one view type and one layout, so any holder can be rebound to any row type.
 */
class SectionAdapter : RecyclerView.Adapter<SectionAdapter.Holder>() {
    private var items: List<SectionListItem> = emptyList()

    /**
     * Replaces the list wholesale; positions refer to the new list.
     */
    fun submit(items: List<SectionListItem>) {
        this.items = items
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.section_switcher_row, parent, false))

    /**
     * The binding for each row comes from the holder, based on the row's runtime type.
     */
    override fun onBindViewHolder(holder: Holder, position: Int) = holder.bind(items[position])

    /**
     * Holds the row's child views, found once by id when the holder is created.
     */
    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        private val image: ImageView = view.findViewById(R.id.section_row_image)
        private val title: TextView = view.findViewById(R.id.section_row_title)
        private val description: TextView = view.findViewById(R.id.section_row_description)
        private val secondary: TextView = view.findViewById(R.id.section_row_secondary)
        private val actionText: TextView = view.findViewById(R.id.section_row_action_text)
        private val action: ImageView = view.findViewById(R.id.section_row_action)

        // The reset steps come first because a holder may last have shown a different row type. A
        // header bound after a section row would otherwise keep that row's icon and click handler.
        fun bind(item: SectionListItem) {
            // Clears any tag left on the recycled image view from an earlier binding.
            image.tag = null
            // Headers show no image; every other row shows one.
            image.visibility = if (item is SectionHeaderItem) View.GONE else View.VISIBLE
            title.setTypeface(null, if (item is SectionHeaderItem) Typeface.BOLD else Typeface.NORMAL)
            // The end icon starts hidden. Only a section row with a nonzero icon shows it again.
            action.visibility = View.GONE
            // The action text comes only from headers. Other row types pass null here.
            DisplayUtils.setTextAndVisibility(actionText, (item as? SectionHeaderItem)?.actionText)
            // setOnClickListener(null) does not make a view unclickable, so the next line resets
            // that as well. Headers then do not react to taps.
            itemView.setOnClickListener(null)
            itemView.isClickable = false
            when (item) {
                is SectionHeaderItem -> {
                    texts(item.title, null, null)
                    // The listener is set on every header; it does nothing when the header has no
                    // action.
                    actionText.setOnClickListener { item.onAction?.invoke() }
                }
                is SectionActionItem -> {
                    texts(item.title, item.description, null)
                    image.setImageResource(item.icon)
                    itemView.setOnClickListener { item.onClick() }
                }
                is SectionItem -> {
                    texts(item.title, item.description, item.secondary)
                    // Loads the section's own image, or the link's image when there is none,
                    // showing the placeholder resource. It is cropped to a circle only for round
                    // rows.
                    ImageLoader.with(itemView.context).load(item.image ?: item.linkImage).placeholder(item.placeholder)
                            .apply { if (item.round) circleCrop() }
                            .into(image)
                    itemView.setOnClickListener { item.onClick() }
                    // An icon value of 0 means the row has no end action, so the icon stays
                    // hidden.
                    if (item.actionIcon != 0) {
                        action.visibility = View.VISIBLE
                        action.setImageResource(item.actionIcon)
                        // A tint of 0 applies no colour filter; otherwise the theme attribute is
                        // resolved to a colour.
                        if (item.actionTint != 0) action.setColorFilter(ContextColors.getAttrColor(itemView.context, item.actionTint))
                        action.setOnClickListener { item.onAction?.invoke() }
                    }
                }
            }
        }

        // The title is always assigned, even when it is null. Description and secondary go through
        // the shared helper, which also gets null for rows that lack them.
        private fun texts(title: String?, description: String?, secondary: String?) {
            this.title.text = title
            DisplayUtils.setTextAndVisibility(this.description, description)
            DisplayUtils.setTextAndVisibility(this.secondary, secondary)
        }
    }
}
