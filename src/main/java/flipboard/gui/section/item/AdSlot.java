/*
 * Lets a list treat every slot alike through its item and its view. The defaults describe a plain
 * slot that takes no swipe, no drag, no top offset and no full-bleed layout, so a view overrides
 * only what it supports.
 */
package flipboard.gui.section.item;

import android.view.View;

import flipboard.model.FeedItem;
import flipboard.service.Section;

/** A view of one item in a section's feed. */
public interface AdSlot {
    /** Shows the item of the section, listed in listSection. */
    void bind(Section listSection, Section section, FeedItem item);

    FeedItem getItem();

    View getView();

    default boolean supportsSwipe(int direction) {
        return false;
    }

    default boolean isDraggable() {
        return false;
    }

    /** Takes the space the screen's top bar covers; false when the view leaves it to the list. */
    default boolean applyTopOffset(int offset) {
        return false;
    }

    /** Fills the page edge to edge. */
    default boolean isFullBleed() {
        return false;
    }
}
