// Stand-in for Flutter's platform views (the Flutter embedding is the host, not served on Maven
// Central): factories by view type, and the Dart side's `flutter/platform_views` create/dispose.
package io.flutter.plugin.platform

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec

interface PlatformView {
    fun getView(): View?
    fun dispose()
}

abstract class PlatformViewFactory(val createArgsCodec: StandardMessageCodec?) {
    abstract fun create(context: Context, viewId: Int, args: Any?): PlatformView
}

interface PlatformViewRegistry {
    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean
}

class PlatformViewsController {
    private val factories = HashMap<String, PlatformViewFactory>()
    private val views = HashMap<Int, PlatformView>()

    val registry = object : PlatformViewRegistry {
        override fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory) =
            factories.putIfAbsent(viewTypeId, factory) == null
    }

    /** Serves the Dart side's platform view calls, showing each view in [activity]. */
    fun attach(activity: Activity, messenger: BinaryMessenger) {
        MethodChannel(messenger, "flutter/platform_views").setMethodCallHandler { call, result ->
            val id = call.argument<Number>("id")?.toInt() ?: -1
            when (call.method) {
                "create" -> {
                    val type = call.argument<String>("viewType")
                    val factory = factories[type]
                    if (factory == null || id in views) {
                        result.error("error", "cannot create view $id of type $type", null)
                    } else {
                        // Params reach the factory exactly as the Dart side sent them, never
                        // decoded through the factory's createArgsCodec, unlike Flutter, which
                        // decodes the message bytes with that codec.
                        val view = factory.create(activity, id, call.argument<Any>("params"))
                        views[id] = view
                        // The view is added straight into the activity's content, filling it,
                        // instead of being composited by Flutter's engine.
                        activity.addContentView(view.getView(), ViewGroup.LayoutParams(-1, -1))
                        result.success(id)
                    }
                }
                "dispose" -> {
                    views.remove(id)?.let { view ->
                        view.getView()?.let { (it.parent as? ViewGroup)?.removeView(it) }
                        view.dispose()
                    }
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }
}
