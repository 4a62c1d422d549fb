/*
 * Plays a stream or video file through libVLC for the player API in AbstractPlayerController.
 * open() saves the URL, headers and retry settings, then startMedia() builds a Media with options
 * for the stream and gives it to the one MediaPlayer. Every libVLC event arrives at one listener,
 * which turns it into BUFFERING, READY or ENDED states, updates the playing flag, or calls
 * recover() on errors and on a live stream that ends. When video output appears, a probe reads the
 * track's frame rate, retrying on mainHandler until it succeeds or runs out of attempts, and
 * passes the snapped rate to displayMatcher. stop() and dispose() cancel retries and the probe and
 * call displayMatcher.restore(); dispose() also releases the player and LibVLC.
 */
package com.teldario.teldario_tv.player

import android.content.Context
import android.net.Uri
import android.util.Log
import android.view.Surface
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup

import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

/**
 * libVLC-backed player. Auto-reconnect only covers live streams, up to the retry limit
 * passed to open().
 */
class VlcPlayerController(
    private val context: Context,
) : AbstractPlayerController(TAG) {

    /**
     * Network caching is 3000 ms for every media; startMedia lowers it to 1000 ms for live streams
     * only.
     */
    private val libVlc = LibVLC(
        context.applicationContext,
        arrayListOf(
            "--network-caching=3000",
            "--http-reconnect",
            "--audio-time-stretch",
            "--avcodec-skiploopfilter=0",
            "--no-stats",
        ),
    )

    /**
     * This one MediaPlayer is reused by every open(), which swaps in a new Media each time.
     */
    private val player = MediaPlayer(libVlc)

    private val displayMatcher = DisplayModeMatcher(context, TAG)

    /**
     * Null until attachTo runs, and while it is null findVideoSurface returns null.
     */
    private var videoLayout: VLCVideoLayout? = null

    /**
     * stop() sets this to null, so startMedia and retry() do nothing until the next open().
     */
    private var currentUrl: String? = null
    private var currentHeaders: Map<String, String> = emptyMap()

    init {
        player.setEventListener { event ->
            when (event.type) {
                // For VOD the end is normal playback completion; for a live stream it is treated
                // as a failure and passed to recover().
                MediaPlayer.Event.EndReached -> {
                    setPlaying(false)
                    if (isVod) {
                        Log.i(TAG, "vod ended")
                        sendState("ENDED")
                        sendEvent("ended")
                    } else {
                        recover("STREAM_ENDED", "Sinal interrompido pelo servidor")
                    }
                }

                MediaPlayer.Event.EncounteredError -> {
                    Log.w(TAG, "vlc error on $currentUrl")
                    setPlaying(false)
                    recover("VLC_ERROR", "Erro de reprodução")
                }

                // Checking lastState first stops the same state from being sent twice in a row.
                MediaPlayer.Event.Opening -> if (lastState != "BUFFERING") sendState("BUFFERING")

                MediaPlayer.Event.Playing -> {
                    // Resetting the count on Playing gives each later failure the full retry
                    // budget again.
                    retryCount = 0
                    cancelRetry()
                    if (lastState != "READY") sendState("READY")
                    setPlaying(true)
                }

                MediaPlayer.Event.Paused, MediaPlayer.Event.Stopped -> setPlaying(false)

                MediaPlayer.Event.Buffering -> {
                    // report BUFFERING while filling, READY once a buffering phase completes
                    if (event.buffering < 100f) {
                        if (lastState != "BUFFERING") sendState("BUFFERING")
                    } else if (lastState == "BUFFERING") {
                        sendState("READY")
                    }
                }

                MediaPlayer.Event.Vout -> {
                    // first frame out: read the real content frame rate and snap the display to it
                    if (event.voutCount > 0) onVideoOutput()
                }
            }
        }
    }

    // frame-rate probe state
    private var fpsApplied = false
    private var fpsAttempts = 0
    /**
     * The Runnable is stored in a field so that removeCallbacks can cancel this same instance.
     */
    private val fpsRetry = Runnable { onVideoOutput() }

    /**
     * Searches depth-first and returns the first SurfaceView in the layout's tree, or null if
     * there is none.
     */
    private fun findSurfaceView(view: View): SurfaceView? = when (view) {
        is SurfaceView -> view
        is ViewGroup -> (0 until view.childCount)
            .firstNotNullOfOrNull { findSurfaceView(view.getChildAt(it)) }
        else -> null
    }

    private fun findVideoSurface(): Surface? =
        videoLayout?.let { findSurfaceView(it)?.holder?.surface }

    private fun onVideoOutput() {
        // fpsApplied limits matching to once per opened media, even when Vout fires again.
        if (fpsApplied) return
        // Removes any pending probe so a Vout event and a queued retry do not both reschedule.
        mainHandler.removeCallbacks(fpsRetry)
        val track = player.currentVideoTrack
        if (track != null && track.frameRateNum > 0 && track.frameRateDen > 0) {
            fpsApplied = true
            // Example: 30000/1001 gives 29.97, which is then passed to DisplayModeMatcher.snap.
            val measured = track.frameRateNum.toFloat() / track.frameRateDen
            val snapped = DisplayModeMatcher.snap(measured)
            Log.i(
                TAG,
                "video ${track.width}x${track.height} fps=$measured -> $snapped",
            )
            displayMatcher.match(snapped, findVideoSurface())
            return
        }
        // no frame rate known yet: leave the display alone and probe again shortly
        if (fpsAttempts++ < 8) {
            mainHandler.postDelayed(fpsRetry, 500)
        } else {
            Log.i(TAG, "no frame rate in video track after 4s; display left alone")
        }
    }

    /**
     * open, stop and dispose all call this so that each new media is probed from the start.
     */
    private fun resetFpsProbe() {
        mainHandler.removeCallbacks(fpsRetry)
        fpsApplied = false
        fpsAttempts = 0
    }

    override fun retry() {
        // The player is stopped first, then the same URL and headers are rebuilt into a fresh
        // Media.
        player.stop()
        startMedia(true)
    }

    private fun startMedia(autoPlay: Boolean) {
        val url = currentUrl ?: return
        val media = Media(libVlc, Uri.parse(url)).apply {
            // Hardware decoding is enabled but not forced, so libVLC can still decode in software.
            setHWDecoderEnabled(true, false)
            // Only the User-Agent header reaches libVLC; all other entries in headers are ignored.
            currentHeaders["User-Agent"]?.let {
                addOption(":http-user-agent=$it")
            }
            if (!isVod) {
                addOption(":network-caching=1000")
                addOption(":live-caching=1000")
            }
        }
        player.media = media
        // The player keeps its own reference to the media, so the local reference is released at
        // once.
        media.release()
        lastState = null
        sendState("BUFFERING")
        // With autoPlay false the media is loaded and BUFFERING is reported, but nothing plays
        // until play() is called.
        if (autoPlay) player.play()
    }

    /** Called by the platform view once its VLCVideoLayout exists. */
    fun attachTo(layout: VLCVideoLayout, useTextureView: Boolean) {
        videoLayout = layout
        // Subtitles are off, and useTextureView chooses between a TextureView and a SurfaceView
        // for output.
        player.attachViews(layout, null, false, useTextureView)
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
        // A negative retry limit becomes 0.
        this.maxRetries = maxRetries.coerceAtLeast(0)
        this.autoReconnect = autoReconnect
        this.retryCount = 0
        // Pending retries and display changes from the previous stream are cleared before the new
        // one starts.
        cancelRetry()
        displayMatcher.cancel()
        currentUrl = url
        currentHeaders = headers
        resetFpsProbe()
        startMedia(autoPlay)
    }

    override fun play() {
        if (!player.isPlaying) player.play()
    }

    override fun pause() {
        if (player.isPlaying) player.pause()
    }

    override fun seek(positionMs: Long) {
        player.time = positionMs.coerceAtLeast(0)
    }

    override fun setVolume(volume: Float) {
        // Maps 0..1 to libVLC's 0..100 scale: 0.5 gives 50, and 1.7 is clamped to 100.
        player.volume = (volume.coerceIn(0f, 1f) * 100).toInt()
    }

    override fun setSpeed(speed: Float) {
        player.rate = speed.coerceIn(0.25f, 4f)
    }

    override fun getPosition(): Long = player.time.coerceAtLeast(0)

    override fun getDuration(): Long =
        player.length.takeIf { it > 0 } ?: 0L

    override fun stop() {
        cancelRetry()
        player.stop()
        resetFpsProbe()
        displayMatcher.restore()
        currentUrl = null
    }

    override fun dispose() {
        Log.i(TAG, "dispose")
        cancelRetry()
        resetFpsProbe()
        displayMatcher.restore()
        // clear the listener before stopping and releasing the player
        player.setEventListener(null)
        player.stop()
        player.detachViews()
        player.release()
        // LibVLC is released last, because the player was created from it.
        libVlc.release()
    }

    private companion object {
        const val TAG = "VlcPlayerCtl"
    }
}
