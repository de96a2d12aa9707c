/*
 * The app's start: registers one MainChannelHandler per kind on its channel name, and holds the
 * state that the handlers share, savedBrightness for restoreBrightness and the multicast lock.
 */
package com.jizhou.player

import android.app.Activity
import android.net.wifi.WifiManager
import android.os.Bundle
import app.channel.MainChannelHandler
import io.flutter.plugin.common.ChannelRegistry

class MainActivity : Activity() {
    var savedBrightness: Float? = null
    var multicastLock: WifiManager.MulticastLock? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The list index is the handler's kind.
        listOf("pip", "app_info", "device_controls", "share", "multicast").forEachIndexed { kind, name ->
            ChannelRegistry.register("com.jizhou.player/$name", MainChannelHandler(this, kind))
        }
    }
}
