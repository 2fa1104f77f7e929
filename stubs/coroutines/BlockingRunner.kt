// Stands in for kotlinx.coroutines runBlocking as called with a merged suspend lambda.
package coroutines

object BlockingRunner {
    @Suppress("UNCHECKED_CAST")
    @JvmStatic fun runBlocking(block: Any?): Any? = kotlinx.coroutines.runBlocking { (block as suspend () -> Any?)() }
}
