// Stands in for the Flutter embedding's FlutterEngineConnectionRegistry.FlutterEngineActivityPluginBinding (not served).
package io.flutter.embedding.engine

import android.app.Activity

class FlutterEngineActivityPluginBinding {
    @JvmField var activity: Activity? = null
    @JvmField var b: HashSet<Any?>? = null
    @JvmField var c: HashSet<Any?>? = null
    @JvmField var d: HashSet<Any?>? = null
    @JvmField var e: HashSet<Any?>? = null
    @JvmField var f: HashSet<Any?>? = null
}
