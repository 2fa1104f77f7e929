/*
 * Wraps an initializer in a Kotlin lazy value; it runs on first access only.
 */
package support

object Lazies {
    fun of(initializer: () -> Any?): Lazy<Any?> = lazy(initializer)
}
