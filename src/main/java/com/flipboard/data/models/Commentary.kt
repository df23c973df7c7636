package com.flipboard.data.models

import commentary.Mention
import flipboard.model.FeedSectionLink

/** A comment on an item, by its author: its text names the mentioned users and the linked sections. */
class Commentary(val id: String, val type: String, val authorid: String?, val text: String, val mentions: List<Mention>?, val sectionLinks: List<FeedSectionLink>?)
