package app.location

import androidx.recyclerview.widget.LinearSnapHelper

/** Snaps a list to the item nearest its centre when a scroll ends. */
typealias RecyclerSnapHelper = LinearSnapHelper
