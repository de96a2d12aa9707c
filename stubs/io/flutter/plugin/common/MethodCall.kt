/*
 * Stand-in for the Flutter embedding's method call: the method name and its arguments.
 */
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {

    /**
     * The argument under key when arguments is a map; null when it is absent or arguments is no map.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
