/*
 * Routes each incoming call for a MainActivity first by the integer kind fixed at construction and
 * then by the string call.method, answering through the MethodChannel.Result object. Kind 0 handles
 * picture-in-picture.
 * Kind 1 reports app and device details, and kind 2 handles window brightness and music volume.
 * Kind 3 shares a PNG file or saves it to Downloads, and any other kind handles a Wi-Fi multicast
 * lock. No state is kept here: savedBrightness on the activity links getState to
 * restoreBrightness, and multicastLock on the activity is created once and reused across acquire
 * and release calls.
 */
package app.channel

import android.annotation.SuppressLint
import android.app.PictureInPictureParams
import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.MediaStore
import android.provider.Settings
import android.util.Rational
import androidx.core.content.FileProvider
import com.jizhou.player.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileInputStream

/**
 * MainActivity 各方法通道的处理器，用 kind 区分通道。
 */
class MainChannelHandler(
    val activity: MainActivity,
    val kind: Int
) : MethodChannel.MethodCallHandler {

    /**
     * Suppresses the lint warning raised by reading Settings.Secure.ANDROID_ID in the kind 1
     * branch.
     */
    @SuppressLint("HardwareIds")
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // kind never changes after construction, so one handler instance only ever serves one
        // group of call.method strings, and unknown strings in every group end in
        // result.notImplemented().
        when (kind) {
            0 -> {
                when {
                    call.method == "isPipSupported" -> {
                        // The picture-in-picture feature check only exists from API 26 (O), so
                        // older devices get false without asking the package manager.
                        result.success(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            activity.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
                        } else false)
                    }
                    call.method == "enterPictureInPicture" -> {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            try {
                                // Missing numerator or denominator fall back to 16 and 9, so an
                                // empty argument set asks for a 16:9 window; a ratio the platform
                                // rejects throws and is reported as PIP_ERROR.
                                val aNum: Int = call.argument<Int>("numerator") ?: 16
                                val aDen: Int = call.argument<Int>("denominator") ?: 9
                                val aspectRatio = Rational(aNum, aDen)
                                
                                val params = PictureInPictureParams.Builder().setAspectRatio(aspectRatio).build()
                                // The boolean from enterPictureInPictureMode is passed on
                                // unchanged.
                                result.success(activity.enterPictureInPictureMode(params))
                            } catch (e: Exception) {
                                result.error("PIP_ERROR", e.message, null)
                            }
                        } else {
                            // Devices before O get false rather than an error code.
                            result.success(false)
                        }
                    }
                    else -> {
                        result.notImplemented()
                    }
                }
            }
            1 -> {
                when {
                    call.method == "getAppInfo" -> {
                        val pInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
                        // longVersionCode exists from API 28 (P); earlier releases only have the
                        // int versionCode, widened to Long so the map value has one type on all
                        // versions.
                        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            pInfo.longVersionCode
                        } else {
                            pInfo.versionCode.toLong()
                        }
                        // versionName falls back to "1.0.0" when null, and abis stays a list in
                        // the device's preference order.
                        val map = mapOf(
                            "versionName" to (pInfo.versionName ?: "1.0.0"),
                            "versionCode" to versionCode,
                            "packageName" to activity.packageName,
                            "abis" to Build.SUPPORTED_ABIS.toList() // 获取设备真实支持的 CPU 架构列表
                        )
                        result.success(map)
                    }
                    // 获取设备硬件信息
                    call.method == "getNativeDeviceInfo" -> {
                        try {
                            // A null ANDROID_ID becomes an empty string, so the map never holds
                            // null.
                            val androidId = Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
                            val displayMetrics = activity.resources.displayMetrics
                            val osLevel = Build.VERSION.SDK_INT
                            
                            // Unlike getAppInfo, the ABIs are joined into one string, e.g.
                            // "arm64-v8a,armeabi-v7a".
                            val abis = Build.SUPPORTED_ABIS.joinToString(",")

                            // 构建 map，各字段独立处理 null
                            val result_map = HashMap<String, Any>()
                            result_map["androidId"] = androidId
                            // Each Build field gets a fixed fallback if it is null.
                            result_map["brand"] = Build.MANUFACTURER ?: "Xiaomi"
                            result_map["model"] = Build.MODEL ?: "Redmi"
                            result_map["osVersion"] = Build.VERSION.RELEASE ?: "14"
                            // Numbers are turned into strings, so every value in this map is a
                            // String.
                            result_map["osLevel"] = osLevel.toString()
                            result_map["abi"] = abis
                            // These are the current display metrics, so width and height swap when
                            // the device rotates.
                            result_map["resolutionX"] = displayMetrics.widthPixels.toString()
                            result_map["resolutionY"] = displayMetrics.heightPixels.toString()
                            // The Configuration constant is sent as text, e.g. "1" for portrait
                            // and "2" for landscape.
                            result_map["orientation"] = activity.resources.configuration.orientation.toString()

                            result.success(result_map)
                        } catch (e: Exception) {
                            // Any exception yields null rather than an error code.
                            result.success(null)
                        }
                    }
                    else -> {
                        result.notImplemented()
                    }
                }
            }
            2 -> {
                // setVolume and setBrightness cast call.arguments to Number, so a non-numeric
                // argument throws ClassCastException and is reported as device_controls.
                val callArguments = call.arguments
                try {
                    val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    when (call.method) {
                        "restoreBrightness" -> {
                            // If getState never stored a value, nothing is restored;
                            // savedBrightness is cleared either way so the next getState captures
                            // a fresh original.
                            activity.savedBrightness?.let { b ->
                                val lp = activity.window.attributes
                                lp.screenBrightness = b.toFloat()
                                // Reassigning window.attributes is what applies the change;
                                // editing lp alone does not update the window.
                                activity.window.attributes = lp
                            }
                            activity.savedBrightness = null
                            result.success(null)
                        }
                        "setVolume" -> {
                            // Only the upper bound is clamped; e.g. 50 percent with a maximum of
                            // 15 gives round(7.5) = 8, and flags 0 means no volume panel is shown.
                            val percent = (callArguments as Number).toDouble().coerceAtMost(100.0)
                            val maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                            val newVol = Math.round(percent * maxVol / 100)
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVol.toInt(), 0)
                            result.success(null)
                        }
                        "setBrightness" -> {
                            // Clamped to 0.05..1 so the window never goes fully dark; e.g. 0
                            // becomes 0.05 and 1.5 becomes 1.
                            val b = (callArguments as Number).toFloat().coerceIn(0.05f, 1f)
                            val lp = activity.window.attributes
                            lp.screenBrightness = b
                            activity.window.attributes = lp
                            result.success(null)
                        }
                        "getState" -> {
                            // 首次读取时保存原始亮度，供 restoreBrightness 恢复
                            if (activity.savedBrightness == null) {
                                // The raw value is stored even when negative (window follows the
                                // system), and restoreBrightness writes it back as it was.
                                activity.savedBrightness = activity.window.attributes.screenBrightness
                            }
                            // A non-negative window value is already on the 0..1 scale and is
                            // returned directly.
                            val brightness = if (activity.window.attributes.screenBrightness >= 0) {
                                activity.window.attributes.screenBrightness.toDouble()
                            } else {
                                // 小于 0 说明窗口跟随系统亮度，读取系统屏幕亮度 (0~255)
                                val sysBr = Settings.System.getInt(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128)
                                // e.g. a system value of 128, which is also the default when
                                // unset, gives about 0.502.
                                sysBr / 255.0
                            }
                            
                            var maxV = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                            // Keeps the percentage below from dividing by zero when the stream
                            // reports no maximum.
                            if (maxV < 1) maxV = 1
                            val curV = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                            // Volume goes back as a percentage, e.g. 8 of 15 gives about 53.3;
                            // setVolume rounds to whole steps, so a value sent back may not match
                            // exactly.
                            val volume = curV.toDouble() * 100.0 / maxV
                            
                            result.success(mapOf(
                                "brightness" to brightness,
                                "volume" to volume
                            ))
                        }
                        else -> result.notImplemented()
                    }
                } catch (e: Exception) {
                    // Every failure in this group, bad casts included, shares the code
                    // device_controls.
                    result.error("device_controls", e.message, null)
                }
            }
            3 -> {
                // 删除未写完的下载条目；删除失败时上报删除的异常
                fun removePendingUri(uri: Uri, writeException: Exception) {
                    // Deleting the pending row keeps a half-written entry out of Downloads; one
                    // share_failed error is reported either way.
                    val failure = try {
                        activity.contentResolver.delete(uri, null, null)
                        writeException
                    } catch (deleteException: Exception) {
                        deleteException
                    }
                    result.error("share_failed", "无法分享或保存图片，请确认目标应用可用", failure.message)
                }

                try {
                    // Both names need a path argument; a missing one throws and is reported by the
                    // outer catch as share_failed.
                    val pathArg = call.argument<String>("path") ?: throw IllegalArgumentException("图片路径为空")
                    val file = File(pathArg)
                    
                    when (call.method) {
                        "shareImage" -> {
                            // The authority is the package name plus ".fileprovider"; a file
                            // outside that provider's configured paths makes getUriForFile throw.
                            val uri = FileProvider.getUriForFile(
                                activity,
                                "${activity.packageName}.fileprovider",
                                file
                            )
                            
                            val intent = Intent(Intent.ACTION_SEND).apply {
                                type = "image/png"
                                putExtra(Intent.EXTRA_STREAM, uri)
                                putExtra(Intent.EXTRA_TEXT, call.argument<String>("text") ?: "")
                                // The read grant, together with clipData holding the same URI,
                                // lets the receiving app open the content URI even when the intent
                                // is wrapped in a chooser.
                                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                clipData = ClipData.newRawUri("poster", uri)
                            }
                            
                            // An empty package string is treated the same as a missing one.
                            val targetPackage = call.argument<String>("package")
                            if (!targetPackage.isNullOrEmpty()) {
                                intent.setPackage(targetPackage)
                            }
                            
                            // 指定了目标应用时直接分享，否则弹出选择器
                            val startIntent = if (targetPackage.isNullOrEmpty()) Intent.createChooser(intent, "分享海报") else intent
                            // If the named package cannot handle the intent, startActivity throws
                            // and the outer catch reports share_failed.
                            activity.startActivity(startIntent)
                            result.success(null)
                        }
                        "saveImage" -> {
                            // 保存到下载目录
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                // From API 29 (Q) the file is copied into the Downloads
                                // collection; IS_PENDING = 1 hides the entry from other apps until
                                // the copy finishes.
                                val values = ContentValues().apply {
                                    put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
                                    put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                                }
                                val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
                                // A null row from insert is turned into an exception for the outer
                                // catch, since there is nothing to clean up yet.
                                val uri = activity.contentResolver.insert(collection, values)
                                    ?: throw IllegalStateException("无法创建下载文件")
                                try {
                                    // A null output stream is thrown too, so it reaches
                                    // removePendingUri along with copy failures.
                                    activity.contentResolver.openOutputStream(uri)?.use { output ->
                                        FileInputStream(file).use { input ->
                                            input.copyTo(output)
                                        }
                                    } ?: throw IllegalStateException("无法写入下载文件")

                                    // values is reused, so clearing it makes the update change
                                    // only IS_PENDING = 0, which publishes the finished file.
                                    values.clear()
                                    values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                                    activity.contentResolver.update(uri, values, null, null)
                                } catch (writeException: Exception) {
                                    removePendingUri(uri, writeException)
                                    // Returning skips the result.d below, because removePendingUri
                                    // has already answered.
                                    return
                                }
                            } else {
                                // 旧版本降级处理，直接调用系统分享
                                val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
                                val intent = Intent(Intent.ACTION_SEND).apply {
                                    type = "image/png"
                                    putExtra(Intent.EXTRA_STREAM, uri)
                                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                }
                                activity.startActivity(Intent.createChooser(intent, "保存或分享海报"))
                            }
                            // Reached on both version paths once the copy or the chooser launch
                            // has succeeded.
                            result.success(null)
                        }
                        else -> result.notImplemented()
                    }
                } catch (e: Exception) {
                    // Failures before a MediaStore row exists, and all sharing failures, end here.
                    result.error("share_failed", "无法分享或保存图片，请确认目标应用可用", e.message)
                }
            }
            else -> {
                when (call.method) {
                    "acquireMulticastLock" -> {
                        try {
                            // If the as? cast gives null, no lock is created and both later steps
                            // are skipped.
                            val wifiManager = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                            if (activity.multicastLock == null) {
                                // The lock is created once and kept on the activity; with
                                // reference counting off, one release undoes any number of
                                // acquires.
                                activity.multicastLock = wifiManager?.createMulticastLock("jz_cast_lock")?.apply {
                                    setReferenceCounted(false)
                                }
                            }
                            // Acquire is skipped while the lock is already held, so repeated calls
                            // change nothing.
                            if (activity.multicastLock?.isHeld != true) {
                                activity.multicastLock?.acquire()
                            }
                            result.success(true)
                        } catch (e: Exception) {
                            // Any exception here gives false rather than an error code.
                            result.success(false)
                        }
                    }
                    "releaseMulticastLock" -> {
                        try {
                            if (activity.multicastLock?.isHeld == true) {
                                // The lock object stays on the activity after release, so a later
                                // acquire reuses it instead of creating another.
                                activity.multicastLock?.release()
                            }
                            result.success(true)
                        } catch (e: Exception) {
                            result.success(false)
                        }
                    }
                    else -> result.notImplemented()
                }
            }
        }
    }
}
