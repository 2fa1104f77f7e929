// Stands in for the Kotlin stdlib String.replace(Char, Char) merged under this name; the Kotlin file facade can't be aliased.
package df

object s_2 {
    fun g0(text: String, oldChar: Char, newChar: Char): String = text.replace(oldChar, newChar)
}
