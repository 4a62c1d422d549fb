package com.teldario.teldario_tv.player

import android.content.Context
import android.os.Handler
import android.os.Looper

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Method channel "teldario/live_player" shared by the player PlatformViews. Each call carries the
 * viewId of the player it drives; player events come back to Dart as "onEvent".
 */
class LivePlayerPlugin(
    context: Context,
    messenger: BinaryMessenger,
) : MethodChannel.MethodCallHandler {

    private val mainHandler = Handler(Looper.getMainLooper())
    private val channel = MethodChannel(messenger, CHANNEL).also { it.setMethodCallHandler(this) }
    private val players = HashMap<Int, TeldarioPlayer>()

    fun registerController(viewId: Int, player: TeldarioPlayer) {
        players[viewId] = player
    }

    /** Removes the player of a disposed view and releases it. */
    fun unregisterController(viewId: Int) {
        players.remove(viewId)?.dispose()
    }

    fun sendEventToDart(event: Map<String, Any?>) {
        mainHandler.post { channel.invokeMethod("onEvent", event) }
    }

    /** Stops the channel and releases every player still registered (engine cleanup). */
    fun detach() {
        channel.setMethodCallHandler(null)
        players.values.forEach { it.dispose() }
        players.clear()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val viewId = call.argument<Number>("viewId")?.toInt()
        val player = players[viewId]
            ?: return result.error("no_player", "No player for viewId $viewId", null)
        when (call.method) {
            "open" -> {
                val url = call.argument<String>("url")
                    ?: return result.error("bad_args", "url is required", null)
                // Absent values take the defaults the controllers' own fields hold.
                player.open(
                    url,
                    call.argument<Map<String, String>>("headers") ?: emptyMap(),
                    call.argument<Boolean>("autoPlay") ?: true,
                    call.argument<Number>("maxRetries")?.toInt() ?: 3,
                    call.argument<Boolean>("autoReconnect") ?: true,
                    call.argument<Boolean>("vod") ?: false,
                )
            }
            "play" -> player.play()
            "pause" -> player.pause()
            "seek" -> player.seek(call.argument<Number>("positionMs")?.toLong() ?: 0L)
            "setVolume" -> player.setVolume(call.argument<Number>("volume")?.toFloat() ?: 1f)
            "setSpeed" -> player.setSpeed(call.argument<Number>("speed")?.toFloat() ?: 1f)
            "getPosition" -> return result.success(player.getPosition())
            "getDuration" -> return result.success(player.getDuration())
            "stop" -> player.stop()
            else -> return result.notImplemented()
        }
        result.success(null)
    }

    private companion object {
        const val CHANNEL = "teldario/live_player"
    }
}
