/*
 * The section switcher's header view. It finds its child views by id and exposes setters for the
 * title, the options button and description, and a byline block whose layout depends on a style.
 * Setting the byline's style also sizes its image and loads it as a circle.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.bindView
import flipboard.model.Image
import flipboard.service.Section
import flipboard.util.ImageLoader
import utils.DisplayUtils

/** The section switcher's header: title, options button, byline with its image, description. */
class SectionContentGuideHeaderView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /** How the byline shows: after a small image, under a large one, or not at all. */
    enum class HeaderStyle { SMALL_INLINE, HIDDEN, LARGE_TOP }

    private val titleView: TextView by bindView(R.id.section_content_guide_title)
    private val optionsButton: View by bindView(R.id.section_content_guide_options)
    private val contentView: LinearLayout by bindView(R.id.section_content_guide_byline)
    private val imageView: ImageView by bindView(R.id.section_content_guide_image)
    private val bylineView: TextView by bindView(R.id.section_content_guide_byline_text)
    private val descriptionView: TextView by bindView(R.id.section_content_guide_description)

    fun setTitle(title: CharSequence?) {
        titleView.text = title
    }

    /** A tap on the title opens the section, then [onOpened] runs. */
    fun bindSection(section: Section, onOpened: () -> Unit) = titleView.setOnClickListener {
        // Casts the view's context to FlipboardActivity, so this view must be inflated with such
        // an activity's context or the tap fails the cast. The open call comes before onOpened, so
        // the callback runs after the open request.
        ContentDetailLauncher.from(section).open(context as FlipboardActivity, "fast_section_switcher")
        onOpened()
    }

    fun setOptionsButtonVisibility(visible: Boolean) {
        // GONE, not INVISIBLE, so a hidden button takes no space in the row.
        optionsButton.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setOnOptionsClick(onClick: (View) -> Unit) = optionsButton.setOnClickListener { onClick(it) }

    fun setContent(style: HeaderStyle, image: Image? = null, byline: String? = null) {
        // HIDDEN hides the byline block but does not return early: the image below is still sized
        // and loaded.
        contentView.visibility = if (style == HeaderStyle.HIDDEN) View.GONE else View.VISIBLE
        // LARGE_TOP stacks the image above the text; the other styles put them side by side.
        contentView.orientation = if (style == HeaderStyle.LARGE_TOP) VERTICAL else HORIZONTAL
        // LARGE_TOP uses a 64 dp image and the other styles use 24 dp, converted to pixels for the
        // device.
        val size = DisplayUtils.toPixels(if (style == HeaderStyle.LARGE_TOP) 64 else 24, context)
        // The changed params are assigned back, so the view lays out again at the new size.
        imageView.layoutParams = imageView.layoutParams.apply { width = size; height = size }
        ImageLoader.with(context).load(image).circleCrop().placeholder(R.drawable.avatar_default).into(imageView)
        DisplayUtils.setTextAndVisibility(bylineView, byline)
    }

    /**
     * Same as setContent, but the image and byline must be passed.
     */
    fun setContentImage(style: HeaderStyle, image: Image?, byline: String) = setContent(style, image, byline)

    /**
     * Shows the description, or passes null to the helper when there is none.
     */
    fun setDescription(description: String?) = DisplayUtils.setTextAndVisibility(descriptionView, description)
}
