/*
 * Stand-in for the Flutter engine's messenger: MainActivity registers one handler per channel name,
 * and the Dart side's stand-in sends a call to a channel by name.
 */
package y0

import A0.e_2
import x0.j_2

object ChannelRegistry {
    private val handlers = HashMap<String, m>()

    fun register(channel: String, handler: m) {
        handlers[channel] = handler
    }

    /**
     * A channel name without a handler answers result.b().
     */
    fun send(channel: String, call: e_2, result: j_2) {
        handlers[channel]?.l(call, result) ?: result.b()
    }
}
