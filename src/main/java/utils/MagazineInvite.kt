/*
 * Builds an invite URL on a base taken from a string resource and hands it to a share chooser
 * whose title also comes from resources.
 */
package utils

import android.content.Intent
import android.net.Uri
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.service.FlipboardManager

/** Shares a link that invites its reader to contribute to the magazine. */
fun openMagazineInvite(activity: FlipboardActivity, remoteId: String, navFrom: String) {
    // Only the section id is encoded, so "a/b c" becomes a%2Fb%20c. The base must end where
    // "invite" can follow directly.
    val link = activity.getString(R.string.content_server_url) + "invite?sectionid=" + Uri.encode(remoteId) +
            "&from=" + FlipboardManager.instance.user.uid + "&nav_from=" + navFrom
    val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link)
    activity.startActivity(Intent.createChooser(share, activity.getString(R.string.add_contributors_title)))
}
