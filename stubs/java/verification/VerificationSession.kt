// Stand-in for the ad verification (open measurement) SDK's session, which can't be had here: it
// measures nothing and keeps what was asked of it, in order, in `events`.
package verification

import android.content.Context
import android.view.View

class VerificationSession private constructor() {
    fun start() {
        events += "start"
    }

    fun recordImpression() {
        events += "impression"
    }

    fun finish() {
        events += "finish"
    }

    companion object {
        val events = mutableListOf<String>()

        fun create(view: View, context: Context, scripts: List<String>, limitedAccess: Boolean) = VerificationSession()
    }
}
