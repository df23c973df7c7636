package flipboard.model.flapresponse

import flipboard.model.TopicInfo

/**
 * The content server's topics near a place, nearest first. defaultLocations says that none was
 * near and these are its default places.
 */
class NearbyLocationResponse(val results: List<TopicInfo>, val defaultLocations: Boolean)
