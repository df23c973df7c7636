/*
 * Shows one item of a section, found through the "sid" and "extra_current_item" extras, with its
 * title, text and attribution. When "extra_open_social_card" is set, it also adds one text row per
 * commentary entry.
 */
package flipboard.activities

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.section.AttributionServiceInfo
import flipboard.service.FlipboardManager

/** The item screen: one item of a section, under its author's attribution; opened on its social card, with its comments below. */
class ItemActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_item)
        // A missing section id or an unknown item closes the screen at once, before any view is
        // filled.
        val section = FlipboardManager.instance.user.getSectionById(intent.getStringExtra("sid") ?: return finish())
        val item = section.findItemById(intent.getStringExtra("extra_current_item")) ?: return finish()
        findViewById<TextView>(R.id.item_title).text = item.title
        findViewById<TextView>(R.id.item_text).text = item.text
        val openSocialCard = intent.getBooleanExtra("extra_open_social_card", false)
        findViewById<AttributionServiceInfo>(R.id.item_attribution).apply { socialCard = openSocialCard }.setItem(section, item)
        if (openSocialCard) {
            val comments = findViewById<LinearLayout>(R.id.item_comments)
            // Rows are added below the attribution in the order of the commentary entries.
            item.commentary.entries.forEach { entry -> comments.addView(TextView(this).apply { text = entry.text }) }
        }
    }

    override fun getPageName(): String = "item"
}
