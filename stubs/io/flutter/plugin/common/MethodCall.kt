// Stands in for the Flutter embedding's MethodCall (not served).
package io.flutter.plugin.common

/**
 * JSONObject arguments throw here, but Flutter's MethodCall reads them by key.
 */
class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = when (arguments) {
        null -> null
        is Map<*, *> -> arguments[key] as T?
        else -> throw ClassCastException()
    }

    fun hasArgument(key: String): Boolean = when (arguments) {
        null -> false
        is Map<*, *> -> arguments.containsKey(key)
        else -> throw ClassCastException()
    }
}
