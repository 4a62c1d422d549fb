package com.teldario.teldario_tv.player

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Display
import android.view.Surface
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Switches the display to a refresh rate that shows the content's frame rate without judder,
 * among the modes of the current resolution, and puts it back on restore().
 */
class DisplayModeMatcher(
    private val context: Context,
    private val tag: String,
) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var pendingSwitch: Runnable? = null
    private var undo: (() -> Unit)? = null

    fun match(fps: Float, surface: Surface?) {
        cancel()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        val dm = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        val display = dm.getDisplay(Display.DEFAULT_DISPLAY) ?: return
        val current = display.mode
        // The lowest rate that is a whole multiple of fps; 24 Hz is no match for 23.976.
        val mode = display.supportedModes
            .filter {
                val n = (it.refreshRate / fps).roundToInt()
                it.physicalWidth == current.physicalWidth && it.physicalHeight == current.physicalHeight &&
                    n >= 1 && abs(it.refreshRate - n * fps) <= it.refreshRate * 0.0005f
            }
            .minByOrNull { it.refreshRate }
        if (mode == null || mode.modeId == current.modeId) {
            Log.i(tag, "display: keeping ${current.refreshRate} Hz for $fps fps")
            return
        }
        Log.i(tag, "display: ${current.refreshRate} Hz -> ${mode.refreshRate} Hz (mode ${mode.modeId}) for $fps fps")
        // Posted after a short delay, so a stream replaced at once never flips the display. A switch
        // made over an earlier one keeps the first undo, so restore() returns to the original mode.
        pendingSwitch = Runnable {
            pendingSwitch = null
            if (surface != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                surface.setFrameRate(fps, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE)
                undo = undo ?: { surface.setFrameRate(0f, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT) }
            } else {
                val window = activityOf(context)?.window ?: return@Runnable
                val previous = window.attributes.preferredDisplayModeId
                window.attributes = window.attributes.apply { preferredDisplayModeId = mode.modeId }
                undo = undo ?: { window.attributes = window.attributes.apply { preferredDisplayModeId = previous } }
            }
        }.also { mainHandler.postDelayed(it, SWITCH_DELAY_MS) }
    }

    /** Drops a switch that has not happened yet. */
    fun cancel() {
        pendingSwitch?.let { mainHandler.removeCallbacks(it) }
        pendingSwitch = null
    }

    /** Drops a pending switch and undoes one already made. */
    fun restore() {
        cancel()
        undo?.invoke()
        undo = null
    }

    private fun activityOf(context: Context): Activity? = when (context) {
        is Activity -> context
        is ContextWrapper -> activityOf(context.baseContext)
        else -> null
    }

    companion object {
        private const val SWITCH_DELAY_MS = 1000L

        // 23.976, 24, 25, 29.97, 30, 48, 50, 59.94, 60
        private val VIDEO_RATES = floatArrayOf(
            24000f / 1001, 24f, 25f, 30000f / 1001, 30f, 48f, 50f, 60000f / 1001, 60f,
        )

        /** The nearest usual video rate within 0.5% of the measured one, else the measured one. */
        fun snap(fps: Float): Float {
            val nearest = VIDEO_RATES.minBy { abs(it - fps) }
            return if (abs(nearest - fps) <= nearest * 0.005f) nearest else fps
        }
    }
}
