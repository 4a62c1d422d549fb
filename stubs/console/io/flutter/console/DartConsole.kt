// The start: a stand-in for the Dart UI and for what Flutter's engine and Android's system do
// around this app. It launches the real MainActivity under Robolectric and plays the Dart side,
// one typed line at a time (see README). The tests drive the app through the same DartHost.
package io.flutter.console

import android.app.PendingIntent
import android.content.Intent
import android.hardware.display.DisplayManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.view.Display
import com.teldario.teldario_tv.CrashCollector
import com.teldario.teldario_tv.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers
import org.videolan.libvlc.Source

/** MainActivity in a new process, with the Dart side, the system and the media engine around it. */
class DartHost(private val out: (String) -> Unit = ::println) {
    val controller = Robolectric.buildActivity(MainActivity::class.java)
    val activity: MainActivity get() = controller.get()
    private var inPiP = false

    init {
        // A new process: the crash handler is not installed yet.
        Thread.setDefaultUncaughtExceptionHandler(null)
        ReflectionHelpers.setStaticField(CrashCollector::class.java, "appContext", null)
        // Robolectric's MediaPlayer is the device's media engine: it answers from the real source.
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            val uri = Uri.parse(ReflectionHelpers.getField<String>(source, "dataSource"))
            val ms = Source(uri, null).use { it.lengthMs.toInt() }
            // A length it cannot know (-1), as for a live stream, which plays on.
            if (ms > 0) ShadowMediaPlayer.MediaInfo(ms, 0)
            else ShadowMediaPlayer.MediaInfo(-1, 0).apply { scheduleInfoAtOffset(Int.MAX_VALUE, MediaPlayer.MEDIA_INFO_UNKNOWN, 0) }
        }
        controller.create()
        activity.flutterEngine!!.dartExecutor.binaryMessenger.dartListener = { channel, method, args ->
            out("<- $channel $method ${format(args)}")
        }
        controller.start().resume().visible()
        idle()
    }

    /** A Dart call on a method channel; the reply as the console prints it. */
    fun call(channel: String, method: String, json: String? = null): String {
        val args = json?.let { plain(JSONTokener(it).nextValue()) }
        var reply = "-> no reply"
        val messenger = activity.flutterEngine?.dartExecutor?.binaryMessenger ?: return "-> no engine"
        messenger.callFromDart(channel, MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = "-> ${format(result)}" }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = "-> error $errorCode $errorMessage"
            }
            override fun notImplemented() { reply = "-> notImplemented" }
        })
        return reply
    }

    /** Runs what the main looper has due, and tells the activity of a PiP mode change, as the system does. */
    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        if (activity.isInPictureInPictureMode != inPiP) {
            inPiP = !inPiP
            activity.onPictureInPictureModeChanged(inPiP, activity.resources.configuration)
            shadowOf(Looper.getMainLooper()).idle()
        }
        shadowOf(activity).nextStartedActivity?.let { out("(started ${it.action} ${it.data})") }
    }

    /** Real time passes, and the main looper's clock with it. */
    fun pass(ms: Long) {
        var left = ms
        while (left > 0) {
            val step = minOf(10L, left)
            Thread.sleep(step)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            idle()
            left -= step
        }
    }

    /** The user presses Home. */
    fun home() {
        controller.userLeaving().pause()
        if (!activity.isInPictureInPictureMode) controller.stop()
    }

    /** The PiP window's Close action is tapped. */
    fun pipClose() = PendingIntent.getBroadcast(
        activity, 2, Intent("teldario_pip_close"),
        PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
    )?.send() ?: out("(no PiP close action)")

    /** The screen offers these refresh rates at its current resolution. */
    fun display(rates: List<Float>) {
        val current = defaultDisplay().mode
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, *rates.mapIndexed { i, hz ->
            Display.Mode(current.modeId + 1 + i, current.physicalWidth, current.physicalHeight, hz)
        }.toTypedArray())
    }

    /** The window's preferred display mode, as the console prints it. */
    fun preferredMode(): String {
        val id = activity.window.attributes.preferredDisplayModeId
        // 0 means no preference.
        val mode = defaultDisplay().supportedModes.firstOrNull { id != 0 && it.modeId == id } ?: return "preferred mode: none"
        return "preferred mode: ${mode.modeId} ${mode.physicalWidth}x${mode.physicalHeight} ${mode.refreshRate} Hz"
    }

    private fun defaultDisplay() =
        activity.getSystemService(DisplayManager::class.java)!!.getDisplay(Display.DEFAULT_DISPLAY)

    fun crash(text: String) = Thread { throw RuntimeException(text) }.run { start(); join() }

    fun log() = File(activity.getExternalFilesDir(null), "teldario-debug.log").readText()

    /** One console line, then what the main looper has due. */
    fun line(line: String) {
        val word = line.trim().split(Regex("\\s+"), limit = 3)
        when (word[0]) {
            "" -> return
            "!wait" -> pass(word[1].toLong())
            "!home" -> home()
            "!pipclose" -> pipClose()
            "!stop" -> controller.pause().stop()
            "!start" -> controller.restart().resume()
            "!crash" -> crash(line.trim().removePrefix("!crash").trim())
            "!log" -> out(log().trimEnd())
            "!display" -> if (word.size > 1) display(word[1].split(',').map { it.toFloat() }) else out(preferredMode())
            else -> out(if (word.size < 2) "?? CHANNEL METHOD [JSON]" else call(word[0], word[1], word.getOrNull(2)))
        }
        idle()
    }

    companion object {
        fun format(v: Any?): String =
            if (v is Map<*, *> || v is List<*>) JSONObject.wrap(v).toString() else v.toString()

        /** JSON as Flutter's codec gives it to Kotlin: objects as maps, arrays as lists. */
        fun plain(v: Any?): Any? = when (v) {
            is JSONObject -> v.keys().asSequence().associateWith { plain(v.get(it)) }
            is JSONArray -> (0 until v.length()).map { plain(v.get(it)) }
            JSONObject.NULL -> null
            else -> v
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class DartConsole {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val host = DartHost()
        System.`in`.bufferedReader().forEachLine { line ->
            try {
                host.line(line)
            } catch (e: Exception) {
                println("!! $e")
            }
        }
        host.controller.pause().stop().destroy()
        host.idle()
    }
}

fun main() {
    val result = JUnitCore.runClasses(DartConsole::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
