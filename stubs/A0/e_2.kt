/*
 * Stand-in for the Flutter embedding's method call: h is the method name and i its arguments.
 */
package A0

class e_2(val h: String, val i: Any?) {

    /**
     * The argument under key when i is a map; null when it is absent or i is no map.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> w(key: String): T? = (i as? Map<*, *>)?.get(key) as T?
}
