/*
 * Fills value, code or text from whichever Result method the handler calls. ChannelRegistry calls
 * the handler directly, so an answer given before it returns can be read right after construction.
 */
package com.jizhou.player

import io.flutter.plugin.common.ChannelRegistry
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Plays the Dart side's part: sends one call through the channel registry and keeps its answer.
 */
class Reply(channel: String, method: String, arguments: Any? = null) : MethodChannel.Result {
    var value: Any? = null
    var code: String? = null
    /**
     * Stays "no reply" until a Result method is called.
     */
    var text = "no reply"

    init {
        ChannelRegistry.send("com.jizhou.player/$channel", MethodCall(method, arguments), this)
    }

    override fun success(result: Any?) {
        value = result
        text = "success $result"
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        code = errorCode
        text = "error $errorCode $errorMessage $errorDetails"
    }

    override fun notImplemented() {
        text = "not implemented"
    }
}
