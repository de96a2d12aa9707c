/*
 * Stand-in for the Flutter embedding's method call handler.
 */
package y0

import A0.e_2
import x0.j_2

interface m {
    fun l(call: e_2, result: j_2)
}
