/*
 * Robolectric tests of the app's platform channels, called as Dart would call them through
 * DartHost: the debug log and its rotation, crash and exit reports, device info, the installer
 * channel and picture-in-picture. host.call returns the answer as text such as "-> true", "->
 * notImplemented" or "-> []". Messages sent from the app to Dart are collected in toDart as "<-
 * channel method argument" lines.
 */
package com.teldario.teldario_tv

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
import android.content.pm.PackageManager
import android.media.MediaFormat
import android.provider.Settings
import io.flutter.console.DartHost
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val toDart = ArrayList<String>()
    private val host = DartHost { toDart += it }

    @Test
    fun `startup and Dart lines reach the debug log`() {
        host.call("teldario/log", "log", """{"tag":"ui","msg":"hello"}""")
        // An empty log object is still written, under the tag Dart with an empty message, as the
        // third assertion checks.
        host.call("teldario/log", "log", "{}")
        val log = host.log()
        assertTrue(log.contains("[MainActivity] onCreate start (Android 35"))
        assertTrue(log.contains("[Engine] installer channel registered ok"))
        assertTrue(log.contains(" [ui] hello\n") && log.contains(" [Dart] \n"))
    }

    @Test
    fun `the log rotates to old only past 512000 bytes`() {
        // The log sits in the app's external files directory, and rotation renames it with an .old
        // suffix beside it.
        val log = File(host.activity.getExternalFilesDir(null), "teldario-debug.log")
        val old = File(log.parentFile, "teldario-debug.log.old")
        log.writeText("x".repeat(512_000))
        // The file is exactly 512000 bytes before this write, so it is not rotated and grows past
        // the limit.
        MainActivity.startupLog("t", "at the limit")
        assertFalse(old.exists())
        // Now the file is over the limit, so it becomes the .old file, ending with the previous
        // line, and the new log holds only this line, well under 100 bytes.
        MainActivity.startupLog("t", "past it")
        assertTrue(old.readText().endsWith("[t] at the limit\n"))
        assertTrue(log.readText().endsWith("[t] past it\n") && log.length() < 100)
    }

    @Test
    fun `a Java crash is reported once by collect, with the notes as context`() {
        host.call("teldario/crash", "note", """{"key":"screen","value":"live"}""")
        host.crash("boom")
        // The note recorded earlier is attached as JSON context to the crash report.
        val report = host.call("teldario/crash", "collect")
        assertTrue(report.contains(""""title":"java.lang.RuntimeException: boom""""))
        assertTrue(report.contains(""""context":"{\"screen\":\"live\"}""""))
        // A second collect returns an empty list, so each crash is reported once.
        assertEquals("-> []", host.call("teldario/crash", "collect"))
        assertTrue(host.call("teldario/crash", "deviceInfo").contains(""""os":"Android 15 (35)""""))
    }

    @Test
    fun `exits seen while not visible and exits before the watermark are dropped`() {
        val am = shadowOf(host.activity.getSystemService(ActivityManager::class.java))
        fun exit(reason: Int, importance: Int, at: Long) = am.addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder().setReason(reason).setImportance(importance)
                .setTimestamp(at).build()
        )
        // Of these three exits, only the foreground exit at 300 counts. The two cached ones are
        // dropped because the app was not visible.
        exit(ApplicationExitInfo.REASON_LOW_MEMORY, IMPORTANCE_CACHED, 100)
        exit(ApplicationExitInfo.REASON_SIGNALED, IMPORTANCE_CACHED, 200)
        exit(ApplicationExitInfo.REASON_SIGNALED, IMPORTANCE_FOREGROUND, 300)
        val first = host.call("teldario/crash", "collect")
        assertEquals(1, first.split("\"kind\":\"exit\"").size - 1)
        assertTrue(first.contains(""""title":"SIGNALED"""") && first.contains("\"happened_at\":300"))
        // At 250, this ANR is older than the last reported exit at 300, so it is dropped, while
        // the native crash at 400 is reported.
        exit(ApplicationExitInfo.REASON_ANR, IMPORTANCE_FOREGROUND, 250)
        exit(ApplicationExitInfo.REASON_CRASH_NATIVE, IMPORTANCE_FOREGROUND, 400)
        val second = host.call("teldario/crash", "collect")
        assertTrue(second.contains(""""title":"CRASH_NATIVE"""") && !second.contains("ANR"))
    }

    @Test
    fun `device info answers from the device`() {
        assertEquals("-> 35", host.call("teldario/device_info", "sdkInt"))
        assertEquals("-> false", host.call("teldario/device_info", "isAndroidTV"))
        // isAndroidTV follows the leanback system feature and is false until it is set.
        shadowOf(host.activity.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        assertEquals("-> true", host.call("teldario/device_info", "isAndroidTV"))
        assertEquals("-> notImplemented", host.call("teldario/device_info", "nope"))
    }

    @Test
    fun `legacy Amlogic decoder means OMX Amlogic without C2 Amlogic`() {
        // The device's codec list is read once, so each case starts from a new list.
        fun legacy(vararg decoders: String): String {
            // Each case starts from an empty codec list. Every decoder needs capabilities to be
            // added, so one audio format is given to each.
            ShadowMediaCodecList.reset()
            val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2)).build()
            decoders.forEach {
                ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(it).setCapabilities(caps).build())
            }
            return host.call("teldario/device_info", "legacyAmlogicDecoder")
        }
        // With no decoders, or with a c2 decoder next to the OMX one, the answer is false, and
        // only an OMX decoder alone gives true.
        assertEquals("-> false", legacy())
        assertEquals("-> true", legacy("OMX.amlogic.avc.decoder.awesome"))
        assertEquals("-> false", legacy("OMX.amlogic.avc.decoder.awesome", "c2.amlogic.avc.decoder"))
    }

    @Test
    fun `installer answers the permission and opens the unknown sources settings`() {
        assertEquals("-> false", host.call("teldario/installer", "canRequestPackageInstalls"))
        shadowOf(host.activity.packageManager).setCanRequestPackageInstalls(true)
        assertEquals("-> true", host.call("teldario/installer", "canRequestPackageInstalls"))
        // The settings screen for unknown app sources is opened with a package URI for this app.
        assertEquals("-> true", host.call("teldario/installer", "openInstallSettings"))
        val started = shadowOf(host.activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.action)
        assertEquals("package:com.teldario.teldario_tv", started.dataString)
    }

    @Test
    fun `PiP is entered on Home when ready and its Close action reaches Dart`() {
        assertEquals("-> true", host.call("teldario/pip", "isPiPSupported"))
        // Readiness is what lets Home enter PiP, and the mode change is reported to Dart as
        // onPiPChanged true.
        host.call("teldario/pip", "setPiPReady", "true")
        host.home()
        host.idle()
        assertTrue(host.activity.isInPictureInPictureMode)
        assertTrue("<- teldario/pip onPiPChanged true" in toDart)
        // The Close action in the PiP window is forwarded to Dart as onPiPClose with no argument.
        host.pipClose()
        host.idle()
        assertTrue("<- teldario/pip onPiPClose null" in toDart)
    }

    @Test
    fun `a non-Boolean setPiPReady clears readiness, so Home does not enter PiP`() {
        host.call("teldario/pip", "setPiPReady", "true")
        // A string instead of a Boolean clears the readiness set just before.
        host.call("teldario/pip", "setPiPReady", "\"yes\"")
        host.home()
        host.idle()
        assertFalse(host.activity.isInPictureInPictureMode)
        // Even without readiness, an explicit enterPiP call still enters PiP.
        assertEquals("-> true", host.call("teldario/pip", "enterPiP"))
        assertTrue(host.activity.isInPictureInPictureMode)
    }
}
