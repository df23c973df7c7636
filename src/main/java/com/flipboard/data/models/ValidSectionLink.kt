/*
 * A section link reduced to the fields needed to open and track a section.
 */
package com.flipboard.data.models

import flipboard.model.Image

/** A section link that names a section the app can open. */
class ValidSectionLink(
        private val remoteId: String,
        val title: String?,
        private val feedType: String?,
        private val trackingUrl: String?,
        val image: Image?,
        val subtitle: String? = null
) {
    /**
     * remoteId, feedType and trackingUrl are private, so these functions are the only way to read
     * them. title is also a property.
     */
    fun remoteId() = remoteId

    fun title() = title

    fun feedType() = feedType

    fun trackingUrl() = trackingUrl
}
