// Stand-in for FlutterFire plugin Pigeon callbacks and plugin state; not served.
package messaging

interface VoidCallback { fun success(); fun error(error: Exception?) }
interface ValueCallback { fun success(result: Any?); fun error(error: Exception?) }

object MessagingHandler {
    @JvmField val pendingCalls = HashMap<Any?, Any?>()
}
