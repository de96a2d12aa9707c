package com.jizhou.player

import A0.e_2
import x0.j_2
import y0.ChannelRegistry

/**
 * Plays the Dart side's part: sends one call through the channel registry and keeps its answer.
 */
class Reply(channel: String, method: String, arguments: Any? = null) : j_2 {
    var value: Any? = null
    var code: String? = null
    var text = "no reply"

    init {
        ChannelRegistry.send("com.jizhou.player/$channel", e_2(method, arguments), this)
    }

    override fun d(value: Any?) {
        this.value = value
        text = "success $value"
    }

    override fun a(code: String, message: String?, details: Any?) {
        this.code = code
        text = "error $code $message $details"
    }

    override fun b() {
        text = "not implemented"
    }
}
