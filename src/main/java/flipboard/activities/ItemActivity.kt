package flipboard.activities

import android.os.Bundle
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.section.AttributionServiceInfo
import flipboard.service.FlipboardManager

/** The item screen: one item of a section, under its author's attribution. */
class ItemActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_item)
        val section = FlipboardManager.instance.user.getSectionById(intent.getStringExtra("sid") ?: return finish())
        val item = section.findItemById(intent.getStringExtra("extra_current_item")) ?: return finish()
        findViewById<TextView>(R.id.item_title).text = item.title
        findViewById<TextView>(R.id.item_text).text = item.text
        findViewById<AttributionServiceInfo>(R.id.item_attribution).setItem(section, item)
    }

    override fun getPageName(): String = "item"
}
