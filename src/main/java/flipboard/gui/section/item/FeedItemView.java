package flipboard.gui.section.item;

import android.view.View;

import flipboard.model.FeedItem;
import flipboard.service.Section;

/** A view of one item in a section's feed that is told when it becomes active (shown) or not. */
public interface FeedItemView {
    void bind(Section listSection, Section section, FeedItem item);

    FeedItem getItem();

    View getView();

    /** Returns the state it took. */
    boolean setActive(boolean active);

    boolean isSticky();

    boolean canScrollBackward(int offset);
}
