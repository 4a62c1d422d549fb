// Stand-in for libVLC's VLCVideoLayout (libvlc-all's engine cannot load on the JVM): the frame
// into which MediaPlayer.attachViews puts its video view.
package org.videolan.libvlc.util

import android.content.Context
import android.widget.FrameLayout

class VLCVideoLayout(context: Context) : FrameLayout(context)
