package com.jizhou.player

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import java.io.File
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: launches MainActivity and sends it the calls in the file named by -Dcalls, one
 * `<channel> <method> [JSON arguments]` a line, printing each reply and each activity it started.
 * Run only when named (mvn test -Dtest=Start), so the suite never runs it.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // As the Dart side does, a poster is written into the cache folder for shareImage and saveImage.
        File(activity.cacheDir, "poster.png").outputStream().use {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        for (line in File(System.getProperty("calls")).readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            val parts = line.split(Regex("\\s+"), 3)
            // A JSON object becomes the argument map, a bare number or string the single argument.
            val arguments = parts.getOrNull(2)?.replace("{cache}", activity.cacheDir.path)?.let { JSONTokener(it).nextValue() }
            val reply = Reply(parts[0], parts[1], if (arguments is JSONObject) arguments.toMap() else arguments)
            println("com.jizhou.player/${parts[0]} ${parts[1]} -> ${reply.text}")
            while (true) {
                val started = shadowOf(activity).nextStartedActivity ?: break
                println("  started ${describe(started)}")
            }
        }
    }

    private fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith { get(it) }

    private fun describe(intent: Intent): String {
        val extras = intent.extras?.let { bundle ->
            bundle.keySet().associateWith { key -> bundle.get(key).let { if (it is Intent) describe(it) else it } }
        }
        return "${intent.action} type=${intent.type} package=${intent.`package`} flags=0x${Integer.toHexString(intent.flags)} extras=$extras"
    }
}
