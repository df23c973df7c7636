/*
 * Gives a feed list one way to bind an item and reach its view. The defaults describe a plain view
 * that is not sticky, doesn't scroll back, takes no top margin and isn't full width.
 */
package flipboard.gui.section.item;

import android.view.View;

import flipboard.model.FeedItem;
import flipboard.service.Section;

/** A view of one item in a section's feed, bound to it in its section. */
public interface FeedItemView {
    void bind(Section parentSection, Section section, FeedItem item);

    FeedItem getItem();

    View getView();

    /** Starts (true) or stops what the view plays; returns the state taken. */
    default boolean setActive(boolean active) {
        // Returns the requested state unchanged, without playing anything.
        return active;
    }

    default boolean isSticky() {
        return false;
    }

    default boolean canScrollBackward(int offset) {
        return false;
    }

    /** Takes the top offset as its margin; false when the view keeps its own. */
    default boolean applyTopMargin(int offset) {
        return false;
    }

    default boolean isFullWidth() {
        return false;
    }
}
