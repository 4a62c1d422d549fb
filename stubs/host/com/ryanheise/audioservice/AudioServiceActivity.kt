// Stand-in for audio_service's AudioServiceActivity (a Flutter plugin's activity, not served on
// Maven Central): a plain FlutterActivity.
package com.ryanheise.audioservice

import io.flutter.embedding.android.FlutterActivity

open class AudioServiceActivity : FlutterActivity()
