package driver

import android.app.Service
import android.content.Intent
import android.hardware.input.InputManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import com.lorlatra.app.MainActivity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.time.Duration
import keystore.AndroidKeyStoreProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.InputDeviceBuilder

/**
 * Plays the Dart side: starts the app and MainActivity under Robolectric, then reads JSON lines (from the file
 * named by the system property "script", or stdin) and prints each reply, event and call to the Dart side as a JSON line.
 */
@RunWith(RobolectricTestRunner::class)
class StartDriver {
    private val answers = HashMap<String, Any?>()
    private val services = HashMap<String, ServiceController<out Service>>()
    private val devices = HashMap<String, Int>()

    @Test
    fun run() {
        AndroidKeyStoreProvider.install()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val engine = activity.flutterEngine!!
        val messenger = engine.dartExecutor.binaryMessenger
        messenger.dartSide = { channel, call, reply ->
            print(JSONObject().put("dart", channel).put("method", call.method).put("args", toJson(call.arguments)))
            val key = "$channel\n${call.method}"
            if (answers.containsKey(key)) reply?.success(answers[key]) else reply?.notImplemented()
        }
        idle()
        val script = System.getProperty("script")?.takeIf { it.isNotEmpty() }
        val reader = if (script != null) File(script).bufferedReader() else System.`in`.bufferedReader()
        reader.useLines { lines ->
            for (text in lines) {
                if (text.isBlank()) continue
                val line = JSONObject(text)
                when {
                    line.has("call") -> {
                        val channel = line.getString("call")
                        val method = line.getString("method")
                        messenger.send(channel, MethodCall(method, fromJson(line.opt("args"))), Printer(channel, method))
                    }
                    line.has("listen") -> {
                        val channel = line.getString("listen")
                        messenger.listen(channel, fromJson(line.opt("args")), Printer(channel, null))
                    }
                    line.has("view") -> {
                        val id = line.getInt("id")
                        engine.platformViewsController.createView(activity, line.getString("view"), id, fromJson(line.opt("args")))
                        print(JSONObject().put("view", id).put("created", true))
                    }
                    line.has("disposeView") -> {
                        val id = line.getInt("disposeView")
                        engine.platformViewsController.disposeView(id)
                        print(JSONObject().put("view", id).put("disposed", true))
                    }
                    line.has("key") -> {
                        val name = line.optString("device")
                        val device = InputDeviceBuilder.newBuilder().setId(devices.getOrPut(name) { 100 + devices.size }).setName(name).build()
                        shadowOf(activity.getSystemService(InputManager::class.java)).addInputDevice(device)
                        val now = SystemClock.uptimeMillis()
                        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
                            val event = KeyEvent(now, now, action, line.getInt("key"), 0, 0, device.id, 0)
                            shadowOf(event).setDevice(device)
                            activity.dispatchKeyEvent(event)
                        }
                    }
                    line.has("lifecycle") -> when (line.getString("lifecycle")) {
                        "pause" -> controller.pause()
                        "resume" -> controller.resume()
                        "stop" -> controller.stop()
                        "destroy" -> controller.destroy()
                        else -> throw IllegalArgumentException(text)
                    }
                    line.has("broadcast") -> {
                        val intent = Intent(line.getString("broadcast"))
                        line.optString("data").takeIf { it.isNotEmpty() }?.let { intent.data = Uri.parse(it) }
                        val extras = line.optJSONObject("extras")
                        extras?.keys()?.forEach { key -> putExtra(intent, key, fromJson(extras.get(key))) }
                        RuntimeEnvironment.getApplication().sendBroadcast(intent)
                    }
                    line.has("wait") -> {
                        val end = System.currentTimeMillis() + line.getLong("wait")
                        while (System.currentTimeMillis() < end) {
                            Thread.sleep(10)
                            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
                            runServices()
                        }
                    }
                    line.has("answer") -> answers["${line.getString("answer")}\n${line.getString("method")}"] = fromJson(line.opt("reply"))
                    else -> throw IllegalArgumentException(text)
                }
                idle()
            }
        }
        System.out.flush()
    }

    /** Runs the main looper's due work, and the services the program started (as the system would). */
    private fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        runServices()
    }

    private fun runServices() {
        val application = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = application.nextStartedService ?: break
            val name = intent.component!!.className
            val service = services.getOrPut(name) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            service.withIntent(intent).startCommand(0, services.size)
            shadowOf(Looper.getMainLooper()).idle()
        }
        for ((name, service) in services.entries.toList()) {
            if (shadowOf(service.get()).isStoppedBySelf) {
                service.destroy()
                services.remove(name)
            }
        }
        while (application.nextStoppedService != null) Unit
    }

    private inner class Printer(val channel: String, val method: String?) : MethodChannel.Result, EventChannel.EventSink {
        private fun head() = if (method != null) JSONObject().put("reply", channel).put("method", method) else JSONObject().put("event", channel)
        override fun success(result: Any?) = print(head().put(if (method != null) "result" else "data", toJson(result)))
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = print(
            head().put("error", JSONObject().put("code", errorCode).put("message", errorMessage ?: JSONObject.NULL).put("details", toJson(errorDetails))),
        )
        override fun notImplemented() = print(head().put("notImplemented", true))
        override fun endOfStream() = print(head().put("endOfStream", true))
    }

    private fun print(line: JSONObject) {
        println(line.toString())
        System.out.flush()
    }

    companion object {
        /** JSON to the values Flutter's standard codec gives the platform: HashMap, ArrayList, Int (Long when too big), Double, String, Boolean, null. */
        fun fromJson(value: Any?): Any? = when (value) {
            null, JSONObject.NULL -> null
            is JSONObject -> HashMap<String, Any?>().also { map -> value.keys().forEach { map[it] = fromJson(value.get(it)) } }
            is JSONArray -> ArrayList<Any?>().also { list -> for (i in 0 until value.length()) list.add(fromJson(value.get(i))) }
            is Int, is Long -> (value as Number).toLong().let { if (it in Int.MIN_VALUE..Int.MAX_VALUE) it.toInt() else it }
            is Number -> value.toDouble()
            else -> value
        }

        fun toJson(value: Any?): Any = when (value) {
            null -> JSONObject.NULL
            is Map<*, *> -> JSONObject().also { json -> value.forEach { (k, v) -> json.put(k.toString(), toJson(v)) } }
            is Iterable<*> -> JSONArray().also { json -> value.forEach { json.put(toJson(it)) } }
            is Array<*> -> toJson(value.toList())
            is ByteArray -> toJson(value.toList())
            is IntArray -> toJson(value.toList())
            is LongArray -> toJson(value.toList())
            is DoubleArray -> toJson(value.toList())
            is Number, is Boolean, is String -> value
            else -> value.toString()
        }

        fun putExtra(intent: Intent, key: String, value: Any?) {
            when (value) {
                is Int -> intent.putExtra(key, value)
                is Long -> intent.putExtra(key, value)
                is Double -> intent.putExtra(key, value)
                is Boolean -> intent.putExtra(key, value)
                else -> intent.putExtra(key, value?.toString())
            }
        }
    }
}
