/*
 * Builds one black VLCVideoLayout and one VlcPlayerController attached to it for each platform
 * view. The controller's events are forwarded to Dart through the plugin, and the controller is
 * registered under the view id. A useSurfaceView of false makes the controller render through a
 * TextureView. dispose() here only unregisters the view id.
 */
package com.teldario.teldario_tv.player

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.View

import io.flutter.plugin.platform.PlatformView

import org.videolan.libvlc.util.VLCVideoLayout

/**
 * One PlatformView = one VLCVideoLayout + its VlcPlayerController, registered with the
 * plugin under the view id.
 */
class VlcPlayerView(
    context: Context,
    private val viewId: Int,
    private val plugin: LivePlayerPlugin,
    useSurfaceView: Boolean,
) : PlatformView {

    private val layout = VLCVideoLayout(context).apply {
        setBackgroundColor(Color.BLACK)
    }

    private val controller = VlcPlayerController(context).apply {
        this.viewId = this@VlcPlayerView.viewId
        // Each event from the controller is passed unchanged to plugin.sendEventToDart.
        eventSender = { event -> plugin.sendEventToDart(event) }
        attachTo(layout, useTextureView = !useSurfaceView)
    }

    init {
        plugin.registerController(viewId, controller)
        Log.i(TAG, "create viewId=$viewId useSurfaceView=$useSurfaceView")
    }

    override fun getView(): View = layout

    override fun dispose() {
        plugin.unregisterController(viewId)
    }

    private companion object {
        const val TAG = "VlcPlayerView"
    }
}
