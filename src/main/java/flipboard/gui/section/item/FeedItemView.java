package flipboard.gui.section.item;

import android.view.View;

import flipboard.model.FeedItem;
import flipboard.service.Section;

/** A view of one feed item, bound to it in its section. */
public interface FeedItemView {
    FeedItem getItem();

    View getView();

    void bind(Section parentSection, Section section, FeedItem item);

    boolean applyTopMargin(int offset);

    boolean isFullWidth();
}
