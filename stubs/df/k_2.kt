// Stands in for the Kotlin stdlib CharSequence.split(vararg Char) merged under this name; the Kotlin file facade can't be aliased.
package df

object k_2 {
    fun w0(text: CharSequence, delimiters: CharArray): List<String> = text.split(*delimiters)
}
