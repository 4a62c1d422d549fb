/*
 * Subclasses call recover() on a stream error, which either schedules retry() on the main looper
 * after 800 ms or ends with an "offline" event, and call sendState() and setPlaying() to report
 * status. All events leave through eventSender as maps carrying viewId and type; with no sender
 * set they are dropped.
 */
package com.teldario.teldario_tv.player

import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * The event and reconnect side that VlcPlayerController and LivePlayerController share: events to
 * Dart tagged with the view id, state and playing reports sent only on change, and retries of
 * live streams up to the limit passed to open().
 */
abstract class AbstractPlayerController(
    private val tag: String,
) : TeldarioPlayer {

    protected val mainHandler = Handler(Looper.getMainLooper())

    override var eventSender: ((Map<String, Any?>) -> Unit)? = null
    override var viewId: Int = -1

    protected var autoReconnect = true
    protected var maxRetries = 3
    protected var retryCount = 0
    private var pendingRetry: Runnable? = null

    protected var isVod = false
    protected var lastState: String? = null
    private var isPlayingNow = false

    /** Reopens the current stream; runs when a retry is due. */
    protected abstract fun retry()

    protected fun cancelRetry() {
        pendingRetry?.let { mainHandler.removeCallbacks(it) }
        pendingRetry = null
    }

    protected fun recover(code: String, message: String) {
        // VOD never retries. Only this line raises retryCount, so with maxRetries 3 the fourth
        // recover() goes offline unless a subclass resets the count.
        if (!isVod && autoReconnect && retryCount < maxRetries) {
            retryCount++
            sendEvent(
                "error",
                mapOf(
                    "code" to code,
                    "message" to message,
                    "recovering" to true,
                    "attempt" to retryCount,
                    "maxAttempts" to maxRetries,
                ),
            )
            // Keeps at most one retry pending, so errors within the delay don't stack reopens.
            cancelRetry()
            pendingRetry = Runnable {
                pendingRetry = null
                retry()
            }.also { mainHandler.postDelayed(it, RETRY_DELAY_MS) }
            return
        }

        // Also drops a retry an earlier error scheduled, so no reopen follows the offline event.
        cancelRetry()
        Log.w(tag, "giving up; code=$code")
        sendEvent(
            "offline",
            mapOf(
                "code" to code,
                "message" to message,
                "reason" to if (isVod) "fatal" else "max_retries_exceeded",
            ),
        )
    }

    protected fun sendEvent(type: String, extra: Map<String, Any?> = emptyMap()) {
        val sender = eventSender ?: return
        // Capacity fits extra plus viewId and type. Because extra is put last, its own viewId or
        // type keys override them.
        sender(HashMap<String, Any?>(extra.size + 2).apply {
            put("viewId", viewId)
            put("type", type)
            putAll(extra)
        })
    }

    protected fun sendState(state: String) {
        // Recorded even when no sender is set.
        lastState = state
        Log.i(tag, "playbackState -> $state")
        sendEvent("state", mapOf("state" to state))
    }

    protected fun setPlaying(playing: Boolean) {
        // isPlayingNow starts false, so an initial false is never sent.
        if (playing == isPlayingNow) return
        isPlayingNow = playing
        Log.i(tag, "isPlaying -> $playing")
        sendEvent("playing", mapOf("playing" to playing))
    }

    private companion object {
        const val RETRY_DELAY_MS = 800L
    }
}
