// Stand-in for the Flutter embedding's FlutterSurfaceView and its renderer (the Flutter engine is not served).
package app.render

class SurfaceBinding {
    var renderer: SurfaceRenderer? = null
    var suspended = false
    var surfaceAvailable = false

    fun connectToRenderer() {}
}

class SurfaceRenderer {
    val jni = RendererJni()

    fun stopRenderingToSurface() {}
}

class RendererJni {
    fun onSurfaceChanged(width: Int, height: Int) {}
}
