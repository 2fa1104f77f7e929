// Stands in for kotlinx.coroutines runBlocking as called with a merged suspend lambda.
package ff

object d0_2 {
    @Suppress("UNCHECKED_CAST")
    @JvmStatic fun v(block: Any?): Any? = kotlinx.coroutines.runBlocking { (block as suspend () -> Any?)() }
}
