// Stand-in for Flutter's engine (the host, not served on Maven Central): the messenger to the Dart
// side and the platform views controller, the members that this app's Kotlin code uses.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformViewsController

class FlutterEngine {
    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }

    val dartExecutor = DartExecutor()
    val platformViewsController = PlatformViewsController()
}
