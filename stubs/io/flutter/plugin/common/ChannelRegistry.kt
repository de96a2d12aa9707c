/*
 * Stand-in for the Flutter engine's messenger: MainActivity registers one handler per channel name,
 * and the Dart side's stand-in sends a call to a channel by name.
 */
package io.flutter.plugin.common

object ChannelRegistry {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun register(channel: String, handler: MethodChannel.MethodCallHandler) {
        handlers[channel] = handler
    }

    /**
     * A channel name without a handler answers result.notImplemented().
     */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
