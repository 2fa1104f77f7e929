// Stands in for the Flutter embedding's FlutterActivity (not served): creates the engine and lets the subclass configure it.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

/**
 * A FrameLayout replaces FlutterView; onDestroy only disposes platform views, never detaching or
 * destroying the engine as Flutter does.
 */
open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set
    val activityPluginBinding by lazy { ActivityPluginBinding(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val flutterView = FrameLayout(this)
        setContentView(flutterView)
        val engine = FlutterEngine(this)
        engine.platformViewsController.container = flutterView
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun onDestroy() {
        super.onDestroy()
        flutterEngine?.platformViewsController?.let { views -> views.views.keys.toList().forEach(views::disposeView) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        activityPluginBinding.onActivityResult(requestCode, resultCode, data)
    }
}
