// Stand-in for libVLC (org.videolan.android:libvlc-all's engine is native Android code that the JVM
// cannot load). It reads the media for real (file, http, https), times YUV4MPEG2 (.y4m) video by
// its header's frame rate, and reports libVLC's player events on the main thread.
package org.videolan.libvlc

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.SurfaceView
import android.view.TextureView
import java.io.BufferedInputStream
import java.io.Closeable
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.net.URL
import org.videolan.libvlc.util.VLCVideoLayout

/**
 * Options are ignored here, unlike libVLC, which passes them to its native instance.
 */
class LibVLC(context: Context, options: ArrayList<String>) {
    /**
     * Does nothing here, while libVLC frees its native instance.
     */
    fun release() {}
}

class Media(libVlc: LibVLC, val uri: Uri) {
    internal val options = ArrayList<String>()

    class VideoTrack(val width: Int, val height: Int, val frameRateNum: Int, val frameRateDen: Int)

    /**
     * Has no effect here, unlike libVLC, which turns it into decoder options on the media.
     */
    fun setHWDecoderEnabled(enabled: Boolean, force: Boolean) {}

    fun addOption(option: String) {
        options += option
    }

    fun release() {}
}

/**
 * An opened source: file, http or https. A YUV4MPEG2 stream gives its video track from the header,
 * is read a frame at a time, and on a file has a length and can be repositioned.
 */
class Source(uri: Uri, userAgent: String?) : Closeable {
    private val file = if (uri.scheme == "http" || uri.scheme == "https") null else File(uri.path ?: "")
    private val fileStream = file?.let { FileInputStream(it) }
    private var input: InputStream = BufferedInputStream(fileStream ?: URL(uri.toString()).openConnection().run {
        userAgent?.let { setRequestProperty("User-Agent", it) }
        getInputStream()
    })
    private var headerBytes = 0
    private var pictureBytes = 0
    var track: Media.VideoTrack? = null
        private set

    init {
        input.mark(256)
        val header = readLine(256)
        if (header?.startsWith("YUV4MPEG2 ") == true) {
            headerBytes = header.length + 1
            val tags = header.split(' ').drop(1).associate { it.take(1) to it.drop(1) }
            val w = tags["W"]!!.toInt()
            val h = tags["H"]!!.toInt()
            val (num, den) = (tags["F"] ?: "25:1").split(':').map { it.toInt() }
            pictureBytes = when {
                tags["C"] == "mono" -> w * h
                tags["C"]?.startsWith("444") == true -> 3 * w * h
                tags["C"]?.startsWith("422") == true -> 2 * w * h
                else -> w * h + 2 * ((w + 1) / 2) * ((h + 1) / 2)
            }
            track = Media.VideoTrack(w, h, num, den)
        } else {
            input.reset()
        }
    }

    /** Length in ms of a .y4m file, from its size; 0 when unknown. */
    val lengthMs: Long
        get() = if (file == null) 0 else frameToMs((file.length() - headerBytes) / (pictureBytes + FRAME_LINE))

    fun frameToMs(frame: Long) = track?.let { frame * 1000 * it.frameRateDen / it.frameRateNum } ?: 0L

    fun msToFrame(ms: Long) = track?.let { ms * it.frameRateNum / (1000L * it.frameRateDen) } ?: 0L

    /** A .y4m file can be repositioned. */
    val seekable: Boolean
        get() = fileStream != null && track != null

    fun seekToFrame(frame: Long) {
        fileStream!!.channel.position(headerBytes + frame * (pictureBytes + FRAME_LINE))
        input = BufferedInputStream(fileStream)
    }

    /** Reads one frame, or for other data one chunk; false at the end of the source. */
    fun read(): Boolean {
        if (track == null) return input.read(ByteArray(16 * 1024)) >= 0
        val line = readLine(1024) ?: return false
        if (!line.startsWith("FRAME")) throw EOFException("bad frame header")
        return input.readNBytes(pictureBytes).size == pictureBytes
    }

    private fun readLine(max: Int): String? {
        val sb = StringBuilder()
        while (sb.length < max) {
            val c = input.read()
            if (c < 0) return null
            if (c == '\n'.code) return sb.toString()
            sb.append(c.toChar())
        }
        return sb.toString()
    }

    override fun close() = input.close()

    private companion object {
        const val FRAME_LINE = 6 // "FRAME\n"
    }
}

class MediaPlayer(libVlc: LibVLC) {

    class Event(val type: Int, val buffering: Float = 0f, val voutCount: Int = 0) {
        companion object {
            const val Opening = 0x102
            const val Buffering = 0x103
            const val Playing = 0x104
            const val Paused = 0x105
            const val Stopped = 0x106
            const val EndReached = 0x109
            const val EncounteredError = 0x10a
            const val Vout = 0x114
        }
    }

    fun interface EventListener {
        fun onEvent(event: Event)
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var listener: EventListener? = null
    private var reader: Reader? = null
    private var layout: VLCVideoLayout? = null

    var media: Media? = null
        set(value) {
            reader?.close()
            reader = null
            field = value
        }

    /**
     * Only stored: no sound is produced, whereas libVLC applies the volume to its audio output.
     */
    var volume = 100
    /**
     * Only stored: the reader paces frames by the track's frame rate alone, whereas libVLC plays
     * faster or slower at this rate.
     */
    var rate = 1f

    val isPlaying: Boolean
        get() = reader?.let { it.isAlive && !it.paused } ?: false

    var time: Long
        get() = reader?.let { r -> r.source?.frameToMs(r.frames) } ?: 0L
        set(value) {
            val r = reader ?: return
            // Only a .y4m file can be repositioned here, and any other source drops the new time,
            // whereas libVLC seeks any seekable media.
            val s = r.source?.takeIf { it.seekable } ?: return
            r.seekFrame = s.msToFrame(value)
            r.frames = r.seekFrame
        }

    val length: Long
        get() = reader?.source?.lengthMs ?: 0L

    val currentVideoTrack: Media.VideoTrack?
        get() = reader?.source?.track

    fun setEventListener(listener: EventListener?) {
        this.listener = listener
    }

    fun play() {
        val r = reader
        if (r != null && r.isAlive) {
            if (r.paused) {
                r.proceed()
                post(r, Event(Event.Playing))
            }
            return
        }
        val m = media ?: return
        reader = Reader(m).also { it.start() }
    }

    fun pause() {
        val r = reader ?: return
        if (r.isAlive && !r.paused) {
            r.paused = true
            post(r, Event(Event.Paused))
        }
    }

    fun stop() {
        val r = reader ?: return
        reader = null
        r.close()
        mainHandler.post { listener?.onEvent(Event(Event.Stopped)) }
    }

    fun attachViews(layout: VLCVideoLayout, displayManager: Any?, subtitles: Boolean, textureView: Boolean) {
        this.layout = layout
        layout.addView(if (textureView) TextureView(layout.context) else SurfaceView(layout.context))
    }

    fun detachViews() {
        layout?.removeAllViews()
        layout = null
    }

    fun release() {
        media = null
        listener = null
    }

    /** Delivers [event] on the main thread while [from] is still this player's reader. */
    private fun post(from: Reader, event: Event) {
        mainHandler.post { if (reader === from) listener?.onEvent(event) }
    }

    private inner class Reader(private val media: Media) : Thread("vlc-reader") {
        @Volatile var paused = false
        @Volatile var seekFrame = -1L
        @Volatile var frames = 0L
        @Volatile var source: Source? = null
        @Volatile private var closed = false
        private val lock = Object()

        fun proceed() = synchronized(lock) {
            paused = false
            lock.notifyAll()
        }

        fun close() {
            closed = true
            proceed()
            interrupt()
            source?.close()
        }

        override fun run() {
            post(this, Event(Event.Opening))
            try {
                val userAgent = media.options.firstOrNull { it.startsWith(UA) }?.removePrefix(UA)
                Source(media.uri, userAgent).use { s ->
                    source = s
                    post(this, Event(Event.Buffering, buffering = 100f))
                    post(this, Event(Event.Playing))
                    // One video output is reported for every source, audio-only or not, whereas
                    // libVLC reports the count of video outputs it actually creates.
                    post(this, Event(Event.Vout, voutCount = 1))
                    while (!closed) {
                        synchronized(lock) { while (paused && !closed) lock.wait() }
                        val seek = seekFrame
                        if (seek >= 0) s.seekToFrame(seek)
                        seekFrame = -1
                        if (!s.read()) break
                        frames++
                        if (s.track != null) sleep(s.frameToMs(frames) - s.frameToMs(frames - 1))
                    }
                }
                if (!closed) post(this, Event(Event.EndReached))
            } catch (e: Exception) {
                if (!closed) post(this, Event(Event.EncounteredError))
            }
        }
    }

    private companion object {
        const val UA = ":http-user-agent="
    }
}
