/*
 * Hosts the Flutter engine and links native features to Dart through named method channels:
 * picture-in-picture control, device and decoder detection, crash data, a shared log, and the
 * unknown-sources install setting. configureFlutterEngine creates the player plugin, registers
 * both of its view factories, and installs every channel handler. cleanUpFlutterEngine detaches
 * the plugin and drops the PiP channel, so later native events are not sent on. PiP requests run
 * from Dart through buildPiPParams and enterPiP, and the close button is handled by a broadcast
 * receiver that exists only between onStart and onStop. A companion logger writes timestamped
 * lines to logcat and a size-capped file, and onCreate must give it its directory first.
 */
package com.teldario.teldario_tv

import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.drawable.Icon
import android.media.MediaCodecList
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.util.Rational
import com.ryanheise.audioservice.AudioServiceActivity
import com.teldario.teldario_tv.player.LivePlayerPlugin
import com.teldario.teldario_tv.player.LivePlayerViewFactory
import com.teldario.teldario_tv.player.VlcPlayerViewFactory
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : AudioServiceActivity() {

    /**
     * Both directions of PiP traffic use this channel name: Dart calls such as enterPiP, and
     * native callbacks such as onPiPChanged and onPiPClose.
     */
    private val CHANNEL         = "teldario/pip"
    private val ACTION_PLAY_PAUSE = "teldario_pip_play_pause"
    /**
     * The close button's PendingIntent carries this action, and the receiver's filter and when
     * branch match on the same string.
     */
    private val ACTION_CLOSE      = "teldario_pip_close"
    private val REQUEST_PLAY      = 1
    /**
     * Request code passed to getBroadcast for the close action; together with the intent it
     * identifies which PendingIntent FLAG_UPDATE_CURRENT updates.
     */
    private val REQUEST_CLOSE     = 2

    /**
     * Null until configureFlutterEngine runs and again after cleanUpFlutterEngine; every use goes
     * through ?., so events that arrive with no engine are dropped.
     */
    private var pipChannel: MethodChannel? = null
    /**
     * Only the automatic entry in onUserLeaveHint checks this flag; the explicit enterPiP channel
     * call does not.
     */
    private var pipReady: Boolean = false  // set from Flutter via setPiPReady
    /**
     * Non-null only from registration in onStart until onStop unregisters and clears it.
     */
    private var pipReceiver: BroadcastReceiver? = null

    // Plugin backing the player PlatformViews. Kept so it can be detached
    // when the engine is cleaned up.
    private var livePlayerPlugin: LivePlayerPlugin? = null

    // ──────────────────────────────────────────────────────────────────────
    //  PiP configuration helpers
    // ──────────────────────────────────────────────────────────────────────

    private fun buildPiPParams(): PictureInPictureParams? {
        // PictureInPictureParams exists only from API 26, so older devices get null and enterPiP
        // reports false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null

        // The window ratio is fixed at 16:9 whatever the current view size is.
        val builder = PictureInPictureParams.Builder()
            .setAspectRatio(Rational(16, 9))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val actions = mutableListOf<RemoteAction>()

            // Close button — notifies Flutter and moves the task to the back
            val closeIntent = Intent(ACTION_CLOSE)
            // FLAG_IMMUTABLE stops the intent's contents from being filled in by the sender, and
            // FLAG_UPDATE_CURRENT refreshes a matching existing PendingIntent each time the params
            // are rebuilt.
            val closePi = PendingIntent.getBroadcast(
                this, REQUEST_CLOSE, closeIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // The system shows each RemoteAction as a button in the PiP window, and tapping this
            // one sends closePi.
            actions.add(
                RemoteAction(
                    Icon.createWithResource(this, android.R.drawable.ic_menu_close_clear_cancel),
                    "Close", "Close player", closePi
                )
            )
            builder.setActions(actions)
        }

        return builder.build()
    }

    private fun enterPiP(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        return try {
            val params = buildPiPParams() ?: return false
            enterPictureInPictureMode(params)
            // True only means the request did not throw; the actual mode change reaches Dart later
            // through onPictureInPictureModeChanged.
            true
        } catch (e: Exception) {
            // Exceptions from the system, such as PiP being unsupported for this activity, become
            // false, so the Dart caller gets a boolean instead of a platform error.
            false
        }
    }

    private fun registerPiPReceiver() {
        // Each call creates a new receiver object; onStop unregisters it and clears the field, so
        // every start is paired with one stop.
        pipReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Dispatches on the action string; a null intent or action matches no branch and
                // is ignored.
                when (intent?.action) {
                    ACTION_CLOSE -> {
                        // Dart is notified before the task moves back, so its handler runs while
                        // the activity is still in front.
                        pipChannel?.invokeMethod("onPiPClose", null)
                        // Send the task to the back
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // Passing true moves the whole task back even when this activity is
                            // not the task's root.
                            moveTaskToBack(true)
                        }
                    }
                }
            }
        }
        val filter = IntentFilter().apply {
            addAction(ACTION_PLAY_PAUSE)
            addAction(ACTION_CLOSE)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 a context-registered receiver must declare whether it is exported;
            // RECEIVER_NOT_EXPORTED limits delivery to this app's own broadcasts and the system's.
            registerReceiver(pipReceiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(pipReceiver, filter)
        }
    }

    // ──────────────────────────────────────────────────────────────────────
    //  Lifecycle
    // ──────────────────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        // Initialise the startup logger as early as possible so everything
        // after this point (including onCreate itself) is persisted.
        initLogDir(this)
        // Install the crash collector before anything else runs.
        CrashCollector.install(this)
        startupLog("MainActivity", "onCreate start (Android ${Build.VERSION.SDK_INT}, "
            + "manufacturer=${Build.MANUFACTURER}, model=${Build.MODEL})")
        try {
            // The result is logged on both outcomes, and a throw is rethrown, so the platform
            // still sees the failure and the log file keeps a trace of it.
            super.onCreate(savedInstanceState)
            startupLog("MainActivity", "onCreate super returned ok")
        } catch (t: Throwable) {
            startupLog("MainActivity", "onCreate super THREW: ${t.javaClass.simpleName}: ${t.message}")
            throw t
        }
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        // Detach the explicitly registered plugin so it doesn't stay bound
        // to the destroyed engine.
        livePlayerPlugin?.detach()
        // Both fields are cleared before super runs, so onPiPChanged and onPiPClose become no-ops
        // until a new engine is configured.
        livePlayerPlugin = null
        pipChannel = null
        super.cleanUpFlutterEngine(flutterEngine)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        startupLog("Engine", "configureFlutterEngine start")
        try {
            // super registers the generated plugins first; the manual registrations below follow
            // the same log-then-rethrow pattern.
            super.configureFlutterEngine(flutterEngine)
            startupLog("Engine", "super.configureFlutterEngine ok")
        } catch (t: Throwable) {
            startupLog("Engine", "super.configureFlutterEngine THREW: ${t.javaClass.simpleName}: ${t.message}")
            throw t
        }

        // Register the LivePlayer PlatformView factories + method channel.
        try {
            // Passing applicationContext instead of the activity keeps the plugin from holding a
            // reference to this activity.
            val plugin = LivePlayerPlugin(applicationContext, flutterEngine.dartExecutor.binaryMessenger)
            livePlayerPlugin = plugin
            // Dart must use this exact view type string when it creates the platform view, or no
            // factory is found.
            flutterEngine
                .platformViewsController
                .registry
                .registerViewFactory("teldario/live_player_view", LivePlayerViewFactory(plugin))
            // Second PlatformView for the VLC player, backed by the same plugin.
            flutterEngine
                .platformViewsController
                .registry
                .registerViewFactory(VlcPlayerViewFactory.VIEW_TYPE, VlcPlayerViewFactory(plugin))
            startupLog("Engine", "LivePlayerPlugin registered ok")
        } catch (t: Throwable) {
            startupLog("Engine", "LivePlayerPlugin registration THREW: ${t.javaClass.simpleName}: ${t.message}")
            throw t
        }

        // PiP method channel. Storing the reference on the activity lets
        // event-driven invokeMethod() calls (onPiPChanged etc.) reach
        // Flutter from anywhere.
        pipChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL).also { ch ->
            ch.setMethodCallHandler { call, result ->
            when (call.method) {
                "enterPiP" -> {
                    // Replies with enterPiP's boolean and ignores pipReady.
                    result.success(enterPiP())
                }
                "isPiPSupported" -> {
                    result.success(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                }
                "setPiPReady" -> {
                    // A missing or non-Boolean argument reads as false, which turns auto-entry
                    // off.
                    pipReady = call.arguments as? Boolean ?: false
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
        }
        startupLog("Engine", "PiP channel registered ok")

        // teldario/device_info — display/platform detection for the Dart side.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "teldario/device_info")
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "isAndroidTV" -> {
                        // Either leanback feature counts as a TV device.
                        val isTv = packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK)
                            || packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK_ONLY)
                        result.success(isTv)
                    }
                    "sdkInt" -> {
                        result.success(Build.VERSION.SDK_INT)
                    }
                    // Returns true on devices that expose OMX Amlogic decoders
                    // but no Codec2 Amlogic decoders.
                    "legacyAmlogicDecoder" -> {
                        // Stays false if the codec query throws.
                        var legacy = false
                        try {
                            // REGULAR_CODECS lists the codecs usable for normal playback on this
                            // device.
                            val list = MediaCodecList(MediaCodecList.REGULAR_CODECS)
                            val names = list.codecInfos
                                .filter { !it.isEncoder }
                                .map { it.name.lowercase() }
                            val hasAmlogic   = names.any { it.startsWith("omx.amlogic") }
                            val hasC2Amlogic = names.any { it.startsWith("c2.amlogic") }
                            // For example, decoders named only with the vendor's omx prefix give
                            // true; once any decoder with the vendor's c2 prefix is present, the
                            // result is false, as it is when the vendor has no omx decoder.
                            legacy = hasAmlogic && !hasC2Amlogic
                        } catch (_: Throwable) {
                            // A failed codec query is treated as "not legacy".
                        }
                        result.success(legacy)
                    }
                    else -> result.notImplemented()
                }
            }
        startupLog("Engine", "device_info channel registered ok — configureFlutterEngine done")

        // teldario/crash — bridge to CrashCollector. Any failure is returned
        // as result.error.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "teldario/crash")
            .setMethodCallHandler { call, result ->
                try {
                    when (call.method) {
                        "deviceInfo" -> result.success(CrashCollector.deviceInfo(applicationContext))
                        "collect"    -> result.success(CrashCollector.collect(applicationContext))
                        // Record a key/value note.
                        "note" -> {
                            // A missing key or value is passed as an empty string, so the note is
                            // still recorded when Dart leaves either one out.
                            CrashCollector.note(
                                call.argument<String>("key") ?: "",
                                call.argument<String>("value") ?: "")
                            result.success(null)
                        }
                        else -> result.notImplemented()
                    }
                } catch (t: Throwable) {
                    result.error("crash_channel", t.message, null)
                }
            }

        // teldario/log — lets Dart write into the startup log.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "teldario/log")
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "log" -> {
                        // The defaults let a call with missing arguments still be logged, under
                        // the Dart tag with an empty message.
                        val tag = call.argument<String>("tag") ?: "Dart"
                        val msg = call.argument<String>("msg") ?: ""
                        startupLog(tag, msg)
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            }
        startupLog("Engine", "log channel registered ok")

        // teldario/installer — runtime check on Android 8+ for the
        // "Unknown sources" permission, and a shortcut to its settings page.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "teldario/installer")
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "canRequestPackageInstalls" -> {
                        result.success(
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                // From API 26 this reflects the per-app unknown-sources grant for
                                // this package.
                                packageManager.canRequestPackageInstalls()
                            } else {
                                // Below API 26 no per-app grant exists, and the handler returns
                                // true.
                                true
                            }
                        )
                    }
                    "openInstallSettings" -> {
                        try {
                            val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                // Opens the unknown-sources page for this package, identified by
                                // the package: URI.
                                Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:$packageName")
                                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            } else {
                                // Older versions open the general security settings page.
                                Intent(Settings.ACTION_SECURITY_SETTINGS)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                            startActivity(intent)
                            result.success(true)
                        } catch (t: Throwable) {
                            startupLog("Installer", "openInstallSettings failed: ${t.message}")
                            // A failed start, such as a settings screen that does not exist on the
                            // device, is logged and reported as false instead of an error.
                            result.success(false)
                        }
                    }
                    else -> result.notImplemented()
                }
            }
        startupLog("Engine", "installer channel registered ok")
    }

    override fun onStart() {
        startupLog("MainActivity", "onStart begin")
        super.onStart()
        try {
            // Registration comes after super.onStart, and a throw is logged and then rethrown.
            registerPiPReceiver()
            startupLog("MainActivity", "onStart done")
        } catch (t: Throwable) {
            startupLog("MainActivity", "registerPiPReceiver THREW: ${t.javaClass.simpleName}: ${t.message}")
            throw t
        }
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration,
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Every PiP entry and exit is sent on to Dart, and dropped if the channel is null.
        pipChannel?.invokeMethod("onPiPChanged", isInPictureInPictureMode)
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Auto-enter PiP when user presses HOME or switches apps — only when ready
        if (pipReady) {
            enterPiP()
        }
    }

    override fun onStop() {
        super.onStop()
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; that case is swallowed here.
            pipReceiver?.let { unregisterReceiver(it) }
        } catch (e: Exception) {
            // Receiver may not have been registered
        }
        // After clearing, a repeated stop has nothing to unregister, and the next onStart
        // registers a fresh receiver.
        pipReceiver = null
    }

    companion object {
        /**
         * The limit is 500 × 1024 = 512,000 bytes. It is checked before each write, so the file
         * can pass it by one line before being rotated.
         */
        private const val MAX_LOG_BYTES = 500 * 1024L

        /**
         * Volatile so that a directory set on the main thread is seen by startupLog calls from
         * other threads; null turns file logging off.
         */
        @Volatile private var sLogDir: File? = null

        /** Call once from onCreate before any startupLog() calls. */
        @JvmStatic
        fun initLogDir(ctx: Context) {
            // getExternalFilesDir returns null when shared storage is unavailable, and then only
            // logcat output happens.
            sLogDir = ctx.getExternalFilesDir(null)
        }

        /**
         * Write one line to <getExternalFilesDir>/teldario-debug.log, rotating
         * it to teldario-debug.log.old once it grows past MAX_LOG_BYTES.
         * Also mirrors to logcat under tag "TeldarioStartup" so the line shows
         * up in `adb logcat` even if the file can't be opened.
         */
        @JvmStatic
        fun startupLog(tag: String, msg: String) {
            // The logcat line is written before any file work, so it appears even when the
            // directory is null or the file write fails.
            Log.i("TeldarioStartup", "[$tag] $msg")
            try {
                val dir = sLogDir ?: return
                if (!dir.exists()) dir.mkdirs()
                val file = File(dir, "teldario-debug.log")
                // For example, a 520,000-byte file is over 512,000, so it replaces any previous
                // .old copy and the append below starts a new file. This keeps one earlier
                // generation of the log.
                if (file.exists() && file.length() > MAX_LOG_BYTES) {
                    val old = File(dir, "teldario-debug.log.old")
                    if (old.exists()) old.delete()
                    file.renameTo(old)
                }
                // Locale.US keeps the digits ASCII on every device locale, and a new formatter per
                // call avoids sharing SimpleDateFormat, which is not thread-safe.
                val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
                // Opened in append mode, and use closes the writer after each line, so every line
                // is flushed to disk right away.
                FileWriter(file, true).use { it.write("$ts [$tag] $msg\n") }
            } catch (_: Throwable) {
                // Logging must never crash the app.
            }
        }
    }
}
