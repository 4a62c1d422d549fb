package com.teldario.teldario_tv.player

/**
 * One player behind a PlatformView, driven by LivePlayerPlugin's channel under its view id.
 * Events go to Dart through [eventSender], tagged with [viewId].
 */
interface TeldarioPlayer {
    var eventSender: ((Map<String, Any?>) -> Unit)?
    var viewId: Int

    fun open(
        url: String,
        headers: Map<String, String>,
        autoPlay: Boolean,
        maxRetries: Int,
        autoReconnect: Boolean,
        vod: Boolean,
    )

    fun play()
    fun pause()
    fun seek(positionMs: Long)
    fun setVolume(volume: Float)
    fun setSpeed(speed: Float)
    fun getPosition(): Long
    fun getDuration(): Long
    fun stop()
    fun dispose()
}
