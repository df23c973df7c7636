// Stand-in for the deep-link service, which can't be had here: it reads the deep link's
// properties from the extras of the intent that launched the screen.
package com.flipboard.branch

import android.app.Activity
import android.content.Context
import models.BranchProperties

class BranchProvider {
    fun getDeepLinkProperties(context: Context): BranchProperties? {
        val extras = (context as? Activity)?.intent?.extras ?: return null
        return BranchProperties(
                extras.getString("branch_topic_section_id") ?: return null,
                extras.getString("branch_topic_name") ?: return null,
                extras.getString("branch_user_section_id") ?: return null,
                extras.getString("branch_user_name") ?: return null,
                extras.getString("branch_from_user_id") ?: return null
        )
    }
}
