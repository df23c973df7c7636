/*
 * Reads the default locale on every call, so a changed default shows at once.
 */
package locale

import java.util.Locale

object LocaleUtils {
    /** The device's locale, as in "en_US". */
    fun currentLocale(): String = Locale.getDefault().toString()
}
