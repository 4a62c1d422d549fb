/*
 * Creates a LivePlayerView for each platform view id that Flutter requests, sharing one plugin.
 * Creation arguments are decoded with the standard codec but left unused.
 */
package com.teldario.teldario_tv.player

import android.content.Context

import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class LivePlayerViewFactory(
    private val plugin: LivePlayerPlugin,
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView =
        LivePlayerView(context, viewId, plugin)
}
