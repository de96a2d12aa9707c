/*
 * Stand-in for the Flutter embedding's reply to one method call.
 */
package x0

interface j_2 {
    fun d(value: Any?)
    fun a(code: String, message: String?, details: Any?)
    fun b()
}
