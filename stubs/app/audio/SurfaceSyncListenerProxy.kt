// Stand-in for media3-ui PlayerView's no-op surface-sync completion lambda (private in the served library).
package app.audio

class SurfaceSyncListenerProxy(@JvmField val kind: Int) : Runnable {
    override fun run() {}
}
