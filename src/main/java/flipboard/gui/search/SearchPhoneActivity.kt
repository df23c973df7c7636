/*
 * Starts the search screen with an optional query and shows that query in a single edit field.
 */
package flipboard.gui.search

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import flipboard.activities.FlipboardActivity

/** The search screen: a field for the query, filled with the given one. */
class SearchPhoneActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(EditText(this).apply {
            setHint(android.R.string.search_go)
            // A null query, which start allows, leaves the field empty.
            setText(intent.getStringExtra("extra_query"))
        })
    }

    override fun getPageName(): String = "search"

    companion object {
        @JvmStatic
        fun start(context: Context, query: String?) {
            // The "extra_query" key must match the one onCreate reads.
            context.startActivity(Intent(context, SearchPhoneActivity::class.java).putExtra("extra_query", query))
        }
    }
}
