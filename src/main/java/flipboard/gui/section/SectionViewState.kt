package flipboard.gui.section

import android.os.Parcelable

/** Where the feed of a section was scrolled to. */
class SectionViewState(val listState: Parcelable?)
