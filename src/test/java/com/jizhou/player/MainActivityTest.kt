/*
 * Drives MainActivity's five channels end to end under Robolectric. Each call goes through Reply
 * and ChannelRegistry to the handler the activity registered, and the tests check both the answers
 * and their effects on the window, audio, intents, resolver and multicast lock.
 */
package com.jizhou.player

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.MediaStore
import android.provider.Settings
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit builds a new instance per test, so each test gets a fresh activity whose onCreate
     * overwrites the registry's handlers.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * The poster sits in the cache folder, which the share tests expect to be shareable, and its
     * three bytes let saveImage's copy be checked exactly.
     */
    private val poster = File(activity.cacheDir, "poster.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
    /**
     * The tests expect the first row inserted into Downloads to get id 1, so this URI is both the
     * copy's target and the row deleted on failure.
     */
    private val firstDownload = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1")

    @Test
    fun pictureInPicture() {
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        assertEquals(true, Reply("pip", "isPipSupported").value)
        assertEquals(true, Reply("pip", "enterPictureInPicture", mapOf("numerator" to 4, "denominator" to 3)).value)
        assertTrue(activity.isInPictureInPictureMode)
        // A fractional numerator with no denominator is expected to fail with PIP_ERROR.
        assertEquals("PIP_ERROR", Reply("pip", "enterPictureInPicture", mapOf("numerator" to 1.5)).code)
    }

    @Test
    fun appInfo() {
        val expected = mapOf(
            "versionName" to "1.0.0",
            "versionCode" to 1L,
            "packageName" to "com.jizhou.player",
            "abis" to Build.SUPPORTED_ABIS.toList()
        )
        assertEquals(expected, Reply("app_info", "getAppInfo").value)
    }

    @Test
    fun deviceInfo() {
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "a1b2")
        val info = Reply("app_info", "getNativeDeviceInfo").value as Map<*, *>
        assertEquals("a1b2", info["androidId"])
        assertEquals(Build.VERSION.SDK_INT.toString(), info["osLevel"])
        assertEquals(activity.resources.displayMetrics.widthPixels.toString(), info["resolutionX"])
        assertEquals("1", info["orientation"])
    }

    @Test
    fun brightnessAndVolume() {
        Settings.System.putInt(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 51)
        val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0)
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Brightness is expected as a fraction, so 51 of 255 reads 0.2. Volume is expected as a
        // percentage of the maximum, so volume 6 with a max of 15 reads 40.0.
        assertEquals(mapOf("brightness" to 0.2, "volume" to 600.0 / maxVolume), Reply("device_controls", "getState").value)

        Reply("device_controls", "setBrightness", 0)
        // A requested brightness of 0 is expected to be raised to 0.05f, not set to 0.
        assertEquals(0.05f, activity.window.attributes.screenBrightness)
        Reply("device_controls", "setVolume", 50)
        // setVolume takes a percentage and rounds the step: 50 with a max of 15 gives 7.5, which
        // rounds to 8.
        assertEquals(Math.round(maxVolume / 2.0).toInt(), audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))

        Reply("device_controls", "restoreBrightness")
        // -1f is BRIGHTNESS_OVERRIDE_NONE, the window's value before setBrightness, so restoring
        // hands brightness back to the system.
        assertEquals(-1f, activity.window.attributes.screenBrightness)
        // A non-numeric volume is expected to fail with the channel name as its error code.
        assertEquals("device_controls", Reply("device_controls", "setVolume", "loud").code)
    }

    @Test
    fun shareImage() {
        Reply("share", "shareImage", mapOf("path" to poster.path, "text" to "look"))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/png", share.type)
        assertEquals("look", share.getStringExtra(Intent.EXTRA_TEXT))
        // The stream is expected as a FileProvider URI whose cache segment maps to the cache
        // folder.
        assertEquals(
            Uri.parse("content://com.jizhou.player.fileprovider/cache/poster.png"),
            share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        )

        Reply("share", "shareImage", mapOf("path" to poster.path, "package" to "com.example.chat"))
        assertEquals("com.example.chat", shadowOf(activity).nextStartedActivity.`package`)
    }

    @Test
    fun shareFailures() {
        // A missing path, and a file outside the cache folder (here in filesDir), are both
        // expected to fail with share_failed.
        assertEquals("share_failed", Reply("share", "shareImage", mapOf("text" to "no path")).code)
        val outside = File(activity.filesDir, "poster.png").apply { writeBytes(byteArrayOf(1)) }
        assertEquals("share_failed", Reply("share", "shareImage", mapOf("path" to outside.path)).code)
    }

    @Test
    fun saveImage() {
        val resolver = shadowOf(activity.contentResolver)
        val copy = ByteArrayOutputStream()
        resolver.registerOutputStream(firstDownload, copy)

        assertEquals(null, Reply("share", "saveImage", mapOf("path" to poster.path)).code)
        val insert = resolver.insertStatements.single()
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, insert.uri)
        // The row is inserted with IS_PENDING 1, and the single update after the copy clears it to
        // 0, so the file only appears once its bytes are written.
        assertEquals(1, insert.contentValues.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        assertEquals("poster.png", insert.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals(listOf<Byte>(1, 2, 3), copy.toByteArray().toList())
        assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
    }

    @Test
    fun saveImageRemovesThePendingRowWhenTheCopyFails() {
        // The file does not exist, so the copy fails after the insert, and the handler is expected
        // to delete that pending row.
        val reply = Reply("share", "saveImage", mapOf("path" to File(activity.cacheDir, "gone.png").path))
        assertEquals("share_failed", reply.code)
        assertEquals(firstDownload, shadowOf(activity.contentResolver).deletedUris.single())
    }

    @Test
    fun multicastLock() {
        assertEquals(true, Reply("multicast", "acquireMulticastLock").value)
        val lock = activity.multicastLock!!
        assertTrue(lock.isHeld)
        Reply("multicast", "releaseMulticastLock")
        assertFalse(lock.isHeld)
        Reply("multicast", "acquireMulticastLock")
        // A second acquire is expected to reuse the lock stored on the activity.
        assertSame(lock, activity.multicastLock)
        assertTrue(lock.isHeld)
    }

    @Test
    fun unknownMethodsAreNotImplemented() {
        for (channel in listOf("pip", "app_info", "device_controls", "share", "multicast")) {
            // Each channel must answer notImplemented for an unknown method, even with a valid
            // path argument.
            assertEquals("not implemented", Reply(channel, "unknown", mapOf("path" to poster.path)).text)
        }
    }
}
