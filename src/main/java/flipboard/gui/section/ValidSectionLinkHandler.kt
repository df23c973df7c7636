/*
 * Opens the section a valid link points to, building a launcher from the link and starting it with
 * the stored usage.
 */
package flipboard.gui.section

import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity

internal class ValidSectionLinkHandler(
        private val activity: FlipboardActivity,
        private val usage: String
) : Function1<ValidSectionLink, Unit> {

    override operator fun invoke(link: ValidSectionLink) {
        SectionLauncher.from(link).launch(activity, usage)
    }
}
