/*
 * Creates a VlcPlayerView for each platform view request, reading the output mode from the
 * creation arguments decoded by StandardMessageCodec.
 */
package com.teldario.teldario_tv.player

import android.content.Context

import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class VlcPlayerViewFactory(
    private val plugin: LivePlayerPlugin,
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        // If args is not a map, or useSurfaceView is missing or not a Boolean, the value is false
        // and a TextureView is used.
        val useSurfaceView = (args as? Map<*, *>)?.get("useSurfaceView") as? Boolean ?: false
        return VlcPlayerView(context, viewId, plugin, useSurfaceView)
    }

    companion object {
        const val VIEW_TYPE = "teldario/vlc_player_view"
    }
}
