/*
 * Routes SurfaceHolder events to one of three owners chosen by kind. A LivePlayerView only records
 * and logs them, a VlcSurface receives creation and destruction, and a SurfaceBinding connects,
 * resizes or disconnects its renderer. For the binding, each event acts on the renderer only while
 * one is present and the binding is not suspended.
 */
package app.audio

import android.util.Log
import android.view.SurfaceHolder
import app.render.SurfaceBinding
import app.vlc.VlcSurface
import org.videolan.libvlc.AWindow

/**
 * Surface callback shared by several owners: kind 0 logs for a [LivePlayerView], kind 1 forwards to a
 * [VlcSurface], any other kind drives a [SurfaceBinding].
 */
class SurfaceCallback(val owner: Any, val kind: Int) : SurfaceHolder.Callback {

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // Size changes are only logged for kind 0 and are ignored for kind 1.
        when (kind) {
            0 -> {
                val view = owner as LivePlayerView
                Log.i(
                    "StreamAppLiveView",
                    "surfaceChanged viewId=${view.id} playerId=${view.playerId} size=${width}x$height disposed=${view.disposed}",
                )
            }
            1 -> Unit
            else -> {
                val binding = owner as SurfaceBinding
                val renderer = binding.renderer
                // Only a present, unsuspended renderer receives the new size.
                if (renderer != null && !binding.suspended) {
                    if (renderer == null) {
                        throw IllegalStateException("changeSurfaceSize() should only be called when flutterRenderer is non-null.")
                    }
                    renderer.jni.onSurfaceChanged(width, height)
                }
            }
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        when (kind) {
            0 -> {
                val view = owner as LivePlayerView
                // The flag is cleared here and set again on destruction; LivePlayerView.dispose
                // includes it in its log.
                view.surfaceDestroyed = false
                Log.i(
                    "StreamAppLiveView",
                    "surfaceCreated viewId=${view.id} playerId=${view.playerId} " +
                        "surfaceRole=${view.surfaceRole.name.lowercase()} disposed=${view.disposed}",
                )
            }
            1 -> {
                val surface = owner as VlcSurface
                if (holder != surface.holder) {
                    throw IllegalStateException("holders are different")
                }
                surface.attachSurface(holder.surface)
            }
            else -> {
                val binding = owner as SurfaceBinding
                // Availability is recorded even with no renderer or while suspended; the
                // connection is made now only when a renderer is present and not suspended.
                binding.surfaceAvailable = true
                if (binding.renderer != null && !binding.suspended) {
                    binding.connectToRenderer()
                }
            }
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        when (kind) {
            0 -> {
                val view = owner as LivePlayerView
                view.surfaceDestroyed = true
                Log.i(
                    "StreamAppLiveView",
                    "surfaceDestroyed viewId=${view.id} playerId=${view.playerId} " +
                        "surfaceRole=${view.surfaceRole.name.lowercase()} disposed=${view.disposed}",
                )
            }
            1 -> ((owner as VlcSurface).window as AWindow).detachViews()
            else -> {
                val binding = owner as SurfaceBinding
                // Availability is cleared before any disconnect, and the renderer is told only
                // when it is present and unsuspended.
                binding.surfaceAvailable = false
                val renderer = binding.renderer
                if (renderer != null && !binding.suspended) {
                    if (renderer == null) {
                        throw IllegalStateException("disconnectSurfaceFromRenderer() should only be called when flutterRenderer is non-null.")
                    }
                    renderer.stopRenderingToSurface()
                }
            }
        }
    }
}
