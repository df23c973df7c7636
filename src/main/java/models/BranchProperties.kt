package models

/** What a deep link says about the invite it carries. */
class BranchProperties(
        val topicSectionId: String,
        val topicName: String,
        val userSectionId: String,
        val userName: String,
        val fromUserId: String
)
