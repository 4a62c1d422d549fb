/*
 * Joins one SurfaceView to one LivePlayerController for a Flutter platform view. Controller events
 * go out through the plugin tagged with this view's id. The surface callbacks attach and detach
 * the controller's display, and dispose() unregisters the controller, which also releases its
 * player.
 */
package com.teldario.teldario_tv.player

import android.content.Context
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View

import io.flutter.plugin.platform.PlatformView

/**
 * One PlatformView = one SurfaceView + its LivePlayerController, registered with the plugin under
 * the view id.
 */
class LivePlayerView(
    context: Context,
    private val viewId: Int,
    private val plugin: LivePlayerPlugin,
) : PlatformView {

    /**
     * The viewId is set before any event can be sent, so Dart can route each onEvent to this view.
     */
    private val controller = LivePlayerController(context).apply {
        this.viewId = this@LivePlayerView.viewId
        eventSender = { event -> plugin.sendEventToDart(event) }
    }

    private val surfaceView = SurfaceView(context).apply {
        // The surface exists only between these callbacks, so the controller is given the holder
        // on creation and null on destruction.
        holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) = controller.setDisplay(holder)
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
            override fun surfaceDestroyed(holder: SurfaceHolder) = controller.setDisplay(null)
        })
    }

    init {
        // From here on, channel calls carrying this viewId reach this controller, and a view
        // registered later with the same id replaces it in the map.
        plugin.registerController(viewId, controller)
        Log.i(TAG, "create viewId=$viewId")
    }

    override fun getView(): View = surfaceView

    override fun dispose() {
        // unregisterController also calls dispose() on the controller, releasing its MediaPlayer.
        plugin.unregisterController(viewId)
    }

    private companion object {
        const val TAG = "LivePlayerView"
    }
}
