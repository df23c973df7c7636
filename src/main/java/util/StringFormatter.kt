/*
 * Wraps String.format in the default locale; the single-argument overload keeps a lone argument
 * from being wrapped in a vararg array.
 */
package util

/** Fills a string resource's template with its argument. */
object StringFormatter {
    @JvmStatic
    fun format(template: String, arg: Any?): String = String.format(template, arg)

    @JvmStatic
    fun format(template: String, vararg args: Any?): String = String.format(template, *args)
}
