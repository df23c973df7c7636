package flipboard.gui.section.item;

import android.view.View;

import flipboard.model.FeedItem;
import flipboard.service.Section;

/** A view of one item in a section's feed. */
public interface FeedItemView {
    void bind(Section listSection, Section section, FeedItem item);

    FeedItem getItem();

    View getView();

    /** Starts (true) or stops what the view plays; returns the state taken. */
    default boolean setActive(boolean active) {
        return active;
    }

    default boolean isSticky() {
        return false;
    }

    default boolean canScrollBackward(int offset) {
        return false;
    }
}
