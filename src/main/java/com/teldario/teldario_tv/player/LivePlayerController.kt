/*
 * Plays one URL through android.media.MediaPlayer and reports what happens to Dart through the
 * base class's events. open() stores the URL, headers and retry settings, and startMedia() then
 * builds a new MediaPlayer for each attempt, attaching its prepared, info, completion and error
 * listeners before preparing it asynchronously. Failures and the end of a live stream go to
 * recover(), which later calls retry() and so startMedia() again with the stored URL. Surface,
 * volume and speed live in fields so that each new MediaPlayer receives them. Calls made before
 * onPrepared only record intent in playWhenReady.
 */
package com.teldario.teldario_tv.player

import android.content.Context
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.SurfaceHolder

/**
 * android.media.MediaPlayer-backed player with VlcPlayerController's event contract. Auto-reconnect
 * only covers live streams, up to the retry limit passed to open().
 */
class LivePlayerController(
    private val context: Context,
) : AbstractPlayerController(TAG) {

    /**
     * Null after stop() and between releasing one MediaPlayer and creating the next.
     */
    private var player: MediaPlayer? = null
    /**
     * MediaPlayer accepts start, seek and position queries only after preparing, so every such
     * call checks this flag, and releasePlayer() clears it.
     */
    private var prepared = false
    /**
     * Kept so that a MediaPlayer created later by a retry is attached to the same surface.
     */
    private var display: SurfaceHolder? = null

    private var currentUrl: String? = null
    private var currentHeaders: Map<String, String> = emptyMap()
    private var playWhenReady = true
    private var volume = 1f
    private var speed = 1f

    /**
     * Called by the view's surface callbacks with null when the surface is destroyed, so the
     * player never draws to a surface that is gone.
     */
    fun setDisplay(holder: SurfaceHolder?) {
        display = holder
        player?.setDisplay(holder)
    }

    private fun releasePlayer() {
        player?.release()
        player = null
        prepared = false
    }

    private fun startPlayback(mp: MediaPlayer) {
        mp.start()
        applySpeed(mp)
        setPlaying(true)
    }

    // A non-zero speed also starts playback, so it is applied only while playing.
    private fun applySpeed(mp: MediaPlayer) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) mp.playbackParams = PlaybackParams().setSpeed(speed)
    }

    /**
     * Reopens with autoPlay true, so a retried stream starts playing even if it was paused before
     * the failure.
     */
    override fun retry() = startMedia(true)

    private fun startMedia(autoPlay: Boolean) {
        val url = currentUrl ?: return
        // The previous MediaPlayer is released before a new one is made, so only one decoder runs
        // per controller.
        releasePlayer()
        playWhenReady = autoPlay
        lastState = null
        sendState("BUFFERING")
        val mp = MediaPlayer()
        player = mp
        // Runs once the asynchronous prepare succeeds. It starts playback only if no pause() came
        // in meanwhile.
        mp.setOnPreparedListener {
            prepared = true
            // The retry limit counts consecutive failures; a prepared source resets it.
            retryCount = 0
            sendState("READY")
            if (playWhenReady) startPlayback(mp)
        }
        // Only buffering transitions that change lastState are sent, for example a READY,
        // BUFFERING_START, BUFFERING_END sequence sends BUFFERING and then READY. Returning false
        // leaves the info unhandled.
        mp.setOnInfoListener { _, what, _ ->
            when (what) {
                MediaPlayer.MEDIA_INFO_BUFFERING_START -> if (lastState != "BUFFERING") sendState("BUFFERING")
                MediaPlayer.MEDIA_INFO_BUFFERING_END -> if (lastState == "BUFFERING") sendState("READY")
            }
            false
        }
        // A VOD reaching its end is final, but a live stream that ends is treated as a failure and
        // goes through the retry path.
        mp.setOnCompletionListener {
            setPlaying(false)
            if (isVod) {
                Log.i(TAG, "vod ended")
                sendState("ENDED")
                sendEvent("ended")
            } else {
                recover("STREAM_ENDED", "Sinal interrompido pelo servidor")
            }
        }
        mp.setOnErrorListener { _, what, extra ->
            Log.w(TAG, "media error $what/$extra on $currentUrl")
            setPlaying(false)
            recover("MEDIA_ERROR", "Erro de reprodução")
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener and recover() runs once.
            true
        }
        // setDataSource throws for a source it cannot open, and that path goes to the same
        // recovery as a runtime error.
        try {
            mp.setDataSource(context, Uri.parse(url), currentHeaders)
            mp.setVolume(volume, volume)
            mp.setDisplay(display)
            mp.prepareAsync()
        } catch (e: Exception) {
            Log.w(TAG, "cannot open $url: ${e.message}")
            recover("MEDIA_ERROR", "Erro de reprodução")
        }
    }

    override fun open(
        url: String,
        headers: Map<String, String>,
        autoPlay: Boolean,
        maxRetries: Int,
        autoReconnect: Boolean,
        vod: Boolean,
    ) {
        Log.i(TAG, "open: $url (vod=$vod)")
        this.isVod = vod
        // A negative limit becomes 0, so recover() goes straight to "offline" on the first
        // failure.
        this.maxRetries = maxRetries.coerceAtLeast(0)
        this.autoReconnect = autoReconnect
        this.retryCount = 0
        // Drops a retry that was scheduled for the previous URL, so it cannot start a second
        // player after this open.
        cancelRetry()
        currentUrl = url
        currentHeaders = headers
        startMedia(autoPlay)
    }

    override fun play() {
        playWhenReady = true
        val mp = player ?: return
        // Before preparing, only playWhenReady is set, and onPrepared starts playback.
        if (prepared && !mp.isPlaying) startPlayback(mp)
    }

    override fun pause() {
        playWhenReady = false
        val mp = player ?: return
        if (prepared && mp.isPlaying) {
            mp.pause()
            setPlaying(false)
        }
    }

    override fun seek(positionMs: Long) {
        // Negative positions are clamped to 0 and passed as the int milliseconds that MediaPlayer
        // takes.
        if (prepared) player?.seekTo(positionMs.coerceAtLeast(0).toInt())
    }

    override fun setVolume(volume: Float) {
        // Clamped to 0 through 1 and stored, so later MediaPlayers created by retries use the same
        // volume.
        this.volume = volume.coerceIn(0f, 1f)
        player?.setVolume(this.volume, this.volume)
    }

    override fun setSpeed(speed: Float) {
        // While paused or unprepared, the speed is only stored, and startPlayback() applies it
        // when playback starts.
        this.speed = speed.coerceIn(0.25f, 4f)
        player?.takeIf { prepared && it.isPlaying }?.let { applySpeed(it) }
    }

    override fun getPosition(): Long =
        player?.takeIf { prepared }?.currentPosition?.toLong() ?: 0L

    /** 0 when the length is unknown, for example on live streams. */
    override fun getDuration(): Long =
        player?.takeIf { prepared }?.duration?.takeIf { it > 0 }?.toLong() ?: 0L

    /**
     * Cancels the pending retry first and clears currentUrl, so a retry that is already running
     * returns at once without reopening.
     */
    override fun stop() {
        cancelRetry()
        releasePlayer()
        setPlaying(false)
        currentUrl = null
    }

    override fun dispose() {
        Log.i(TAG, "dispose")
        // Cleared before stop(), so the playing false event from stop() is never sent for a view
        // that is being disposed.
        eventSender = null
        stop()
    }

    private companion object {
        const val TAG = "LivePlayerCtl"
    }
}
