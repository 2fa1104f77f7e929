// Stands in for the Kotlin stdlib set builders (setOf) merged under this name, and media3 Assertions.checkState (y); the Kotlin file facade can't be aliased.
package ea

object f0_2 {
    fun <T> E0(elements: Array<out T>): Set<T> = elements.toSet()
    fun <T> D0(element: T): Set<T> = setOf(element)
    @JvmStatic fun y(expression: Boolean) = androidx.media3.common.util.Assertions.checkState(expression)
}
