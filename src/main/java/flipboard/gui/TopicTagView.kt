/*
 * Binds a feed item's topic link to a text tag whose tap hands the topic title and the item to
 * SectionNavigator.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import flipboard.gui.section.SectionNavigator
import flipboard.gui.section.TopicTarget
import flipboard.gui.section.NavigationContext
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.Section
import util.findActivity

/** An item's topic as a tag; a tap opens the topic's section. */
class TopicTagView(context: Context, attrs: AttributeSet?) : FLTextView(context, attrs) {
    fun bind(section: Section, item: FeedItem, topicLink: FeedSectionLink) {
        text = topicLink.title
        setOnClickListener {
            // The activity is looked up from this view at tap time, and the navigation is marked
            // as coming from "layout".
            SectionNavigator.openTopic(NavigationContext(findActivity(this), section, "layout"), TopicTarget.Params(item, topicName = topicLink.title))
        }
    }
}
