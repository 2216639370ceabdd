// Working replacement of the engine's string lookup, for the default (English) locale, whose keys are the
// English texts themselves: a key answers itself, and format fills "{0}", "{1}", ... with the arguments.
package i18n

object Strings {
    @JvmStatic
    fun get(key: String): String = key

    @JvmStatic
    fun translate(key: String): String = get(key)

    @JvmStatic
    fun format(template: String, vararg args: String): String =
        args.foldIndexed(get(template)) { i, text, arg -> text.replace("{$i}", arg) }
}
