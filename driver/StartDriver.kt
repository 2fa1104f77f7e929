/*
 * Runs the app under Robolectric as a scripted harness. run() first sets up the device shadows
 * through fireTv() and starts MainActivity, then turns each script line into one action on the
 * engine, the activity, the system or the network, and calls idle() after each line. Replies and
 * events come back through Printer, which prints them as JSON lines and can keep a call's result
 * in saved for later substitution. Canned replies for calls the app sends toward Dart live in
 * answers, filled by "answer" lines, so an answer has to come before the call it serves. Started
 * services stay in services, so later start intents reach the same instance until it stops itself.
 */
package driver

import android.app.Service
import android.app.AlarmManager
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.input.InputManager
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import com.lorlatra.app.MainActivity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.time.Duration
import java.util.concurrent.Executors
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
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
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowStatFs

/**
 * Plays the Dart side: starts the app and MainActivity under Robolectric, then reads JSON lines (from the file
 * named by the system property "script", or stdin) and prints each reply, event and call to the Dart side as a JSON line.
 * The device is a Fire TV with a USB volume as the app's external files dir; a site-local IPv4 address on lo is its Wi-Fi.
 * A call line's `"as":NAME` keeps its result, as Dart keeps a returned id: `${NAME}` (or `${NAME.KEY}` of a map result) in later
 * lines is that value; `${now}` / `${now+MS}` is the Dart side's clock in ms. `{"https":URL,"fingerprint":HEX}` is a phone's
 * GET to the casting receiver over TLS pinned to the pairing info's certificate fingerprint.
 */
@RunWith(RobolectricTestRunner::class)
class StartDriver {
    /**
     * Canned replies for app-to-Dart calls, keyed "channel\nmethod". Lookup uses containsKey, so a
     * stored null is still sent as a successful null result, while a missing key is answered with
     * notImplemented.
     */
    private val answers = HashMap<String, Any?>()
    /**
     * Service controllers by class name. Each is created on the first start intent for that class
     * and dropped once the service stops itself (see runServices).
     */
    private val services = HashMap<String, ServiceController<out Service>>()
    /**
     * Input device ids by the name given in a key line. Each new name gets 100 plus the number of
     * names already known, so the first is 100 and the second 101. A line without "device" uses
     * the empty name.
     */
    private val devices = HashMap<String, Int>()
    /**
     * Results of calls made with "as", read back when ${NAME} or ${NAME.KEY} is substituted into
     * later lines.
     */
    private val saved = HashMap<String, Any?>()

    @Test
    fun run() {
        AndroidKeyStoreProvider.install()
        // The shadows are set before the activity is built, so anything the app reads during setup
        // already sees the leanback feature, the storage and the network.
        fireTv()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val engine = activity.flutterEngine!!
        val messenger = engine.dartExecutor.binaryMessenger
        // Takes the place of Dart's handlers: each app-to-Dart call is printed, then answered from
        // answers. When reply is null, nothing is sent back.
        messenger.dartSide = { channel, call, reply ->
            print(JSONObject().put("dart", channel).put("method", call.method).put("args", toJson(call.arguments)))
            val key = "$channel\n${call.method}"
            if (answers.containsKey(key)) reply?.success(answers[key]) else reply?.notImplemented()
        }
        // Drains the startup work (main looper and any started services) before the first script
        // line is read.
        idle()
        // An empty property counts as absent, so input falls back to stdin.
        val script = System.getProperty("script")?.takeIf { it.isNotEmpty() }
        val reader = if (script != null) File(script).bufferedReader() else System.`in`.bufferedReader()
        reader.useLines { lines ->
            for (raw in lines) {
                if (raw.isBlank()) continue
                // Textual substitution before parsing. For example, "${now+500}" gives the current
                // ms plus 500, and "${id}" gives saved["id"].toString(). "${s.token}" gives the
                // "token" entry of the map saved as "s". An unknown name becomes "null". A string
                // result is inserted without quotes, so the script must supply them. An offset is
                // applied only to now.
                val text = raw.replace(Regex("""\$\{(\w+)(?:\.(\w+))?([+-]\d+)?}""")) { match ->
                    val (name, key, offset) = match.destructured
                    val value = if (name == "now") System.currentTimeMillis() + (offset.toLongOrNull() ?: 0) else saved[name]
                    (if (key.isEmpty()) value else (value as Map<*, *>)[key]).toString()
                }
                // Each non-blank line must be one JSON object. A parse error ends the run.
                val line = JSONObject(text)
                // The first matching key decides the action, in this order. A line with none of
                // these keys throws.
                when {
                    line.has("call") -> {
                        val channel = line.getString("call")
                        val method = line.getString("method")
                        val printer = Printer(channel, method, line.optString("as").takeIf { it.isNotEmpty() })
                        messenger.send(channel, MethodCall(method, fromJson(line.opt("args"))), printer)
                        // As Dart awaits the reply (up to 30 s) before its next step.
                        val end = System.currentTimeMillis() + 30_000
                        // pump() advances the looper 10 ms per round so the reply can arrive.
                        // After 30 s the script moves on with nothing printed for the missing
                        // reply.
                        while (!printer.answered && System.currentTimeMillis() < end) pump()
                    }
                    line.has("listen") -> {
                        val channel = line.getString("listen")
                        // This Printer has no method, so each event prints with "data" under
                        // "event". The script does not wait for events.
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
                        // The id is remembered per name, so repeated key lines from one named
                        // device reuse its id.
                        val device = InputDeviceBuilder.newBuilder().setId(devices.getOrPut(name) { 100 + devices.size }).setName(name).build()
                        // The device is registered before dispatch, so the app can look it up by
                        // the event's device id.
                        shadowOf(activity.getSystemService(InputManager::class.java)).addInputDevice(device)
                        // Down and up share one uptime timestamp and make one key press. Arguments
                        // after the key code are repeat 0, meta state 0, the device id and
                        // scancode 0.
                        val now = SystemClock.uptimeMillis()
                        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
                            val event = KeyEvent(now, now, action, line.getInt("key"), 0, 0, device.id, 0)
                            shadowOf(event).setDevice(device)
                            activity.dispatchKeyEvent(event)
                        }
                    }
                    // Only these four names are accepted. Each one moves the activity through that
                    // step of its controller.
                    line.has("lifecycle") -> when (line.getString("lifecycle")) {
                        "pause" -> controller.pause()
                        "resume" -> controller.resume()
                        "stop" -> controller.stop()
                        "destroy" -> controller.destroy()
                        else -> throw IllegalArgumentException(text)
                    }
                    line.has("broadcast") -> {
                        val intent = Intent(line.getString("broadcast"))
                        // The optional data becomes the intent's URI.
                        line.optString("data").takeIf { it.isNotEmpty() }?.let { intent.data = Uri.parse(it) }
                        val extras = line.optJSONObject("extras")
                        // Extras keep their JSON type through fromJson and putExtra: 5 becomes an
                        // Int extra, 1.5 a Double, true a Boolean. Nested objects and arrays
                        // become their toString text.
                        extras?.keys()?.forEach { key -> putExtra(intent, key, fromJson(extras.get(key))) }
                        RuntimeEnvironment.getApplication().sendBroadcast(intent)
                    }
                    line.has("wait") -> {
                        // Real time passes while the looper is pumped in 10 ms steps, so delayed
                        // work in the app runs during the wait.
                        val end = System.currentTimeMillis() + line.getLong("wait")
                        while (System.currentTimeMillis() < end) pump()
                    }
                    line.has("https") -> https(line.getString("https"), line.getString("fingerprint"))
                    // The key has the same "channel\nmethod" form that the dartSide lambda looks
                    // up. Without "reply", the call is answered with a null success.
                    line.has("answer") -> answers["${line.getString("answer")}\n${line.getString("method")}"] = fromJson(line.opt("reply"))
                    else -> throw IllegalArgumentException(text)
                }
                // Runs due looper work and pending service starts after every line, so the next
                // line sees its effects.
                idle()
            }
        }
        // The last flush comes after the script ends, so trailing output is written.
        System.out.flush()
    }

    /** The host device: leanback, exact alarms allowed, a mounted removable volume with room; Wi-Fi when lo has a site-local IPv4. */
    private fun fireTv() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // single() throws unless exactly one non-null external files dir exists. That dir is the
        // volume shadowed as removable and mounted.
        val files = app.getExternalFilesDirs(null).filterNotNull().single()
        ShadowEnvironment.setExternalStorageRemovable(files, true)
        ShadowEnvironment.setExternalStorageState(files, Environment.MEDIA_MOUNTED)
        // Registers the same count for total, free and available blocks, so the volume reports as
        // entirely free.
        ShadowStatFs.registerStats(files.canonicalPath, 1_000_000, 1_000_000, 1_000_000)
        // Without a site-local IPv4 address on lo, the method returns here and leaves the
        // connectivity shadow at its defaults.
        val address = NetworkInterface.getByName("lo").inetAddresses.toList().firstOrNull { it is Inet4Address && it.isSiteLocalAddress } ?: return
        // A connected, available Wi-Fi NetworkInfo, also set as the active one below.
        val info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        val network = ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).apply {
            addNetwork(network, info)
            setActiveNetworkInfo(info)
            setNetworkCapabilities(network, capabilities)
            // The /32 prefix covers exactly that one address.
            setLinkProperties(network, LinkProperties().apply { addLinkAddress(LinkAddress(address, 32)) })
        }
    }

    /** The phone: one GET over TLS, pinned to the pairing info's fingerprint; the main looper runs meanwhile. */
    private fun https(url: String, fingerprint: String) {
        val target = java.net.URI(url)
        val pin = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) = throw CertificateException()
            override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
                // SHA-256 of the leaf certificate's DER bytes as lowercase hex without separators.
                // The comparison is exact, so the script's fingerprint must use that form.
                val seen = MessageDigest.getInstance("SHA-256").digest(chain[0].encoded).joinToString("") { "%02x".format(it) }
                if (seen != fingerprint) throw CertificateException("fingerprint $seen")
            }
            override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
        }
        // No key managers and the default random source; only the pinning trust manager decides.
        val tls = SSLContext.getInstance("TLS").apply { init(null, arrayOf(pin), null) }
        // The blocking socket work runs on its own thread, so this thread can keep idling the main
        // looper until the reply is done.
        val pool = Executors.newSingleThreadExecutor()
        val reply = pool.submit<String> {
            (tls.socketFactory.createSocket(target.host, target.port) as SSLSocket).use { socket ->
                socket.soTimeout = 20_000
                // readBytes reads until the server closes the connection. A stall longer than the
                // 20 s soTimeout throws, which surfaces as "failed".
                socket.outputStream.write("GET ${target.rawPath} HTTP/1.1\r\nHost: receiver\r\n\r\n".toByteArray())
                String(socket.inputStream.readBytes(), Charsets.UTF_8)
            }
        }
        // Lets the worker thread end once its single task finishes.
        pool.shutdown()
        // This loop only ends when the future completes. A hang is bounded by the socket timeout.
        while (!reply.isDone) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        val out = JSONObject().put("https", url)
        try {
            val text = reply.get()
            // Example: "HTTP/1.1 200 OK\r\n…" gives "200 OK…" after the first space, so take(3) is
            // 200. The body is everything after the first blank line, as sent.
            print(out.put("status", text.substringAfter(' ').take(3).toInt()).put("body", text.substringAfter("\r\n\r\n")))
        } catch (e: java.util.concurrent.ExecutionException) {
            // Handshake failures, such as a fingerprint mismatch, and socket errors are printed
            // from the task's cause instead of being thrown.
            print(out.put("failed", e.cause.toString()))
        }
    }

    /** Runs the main looper's due work, and the services the program started (as the system would). */
    private fun idle() {
        // Runs only the tasks already due and does not advance the looper clock.
        shadowOf(Looper.getMainLooper()).idle()
        runServices()
    }

    /** Lets 10 ms of real time pass on the main looper. */
    private fun pump() {
        Thread.sleep(10)
        // The sleep and the clock advance match, so delays scheduled in the app follow real time
        // and wall-clock deadlines in run() stay in step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        runServices()
    }

    /**
     * Takes the place of the system for startService and stopSelf. It delivers every queued start
     * intent, then destroys the services that stopped themselves and discards the recorded stop
     * requests.
     */
    private fun runServices() {
        val application = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            // nextStartedService removes the intent it returns, so each start is delivered once.
            val intent = application.nextStartedService ?: break
            val name = intent.component!!.className
            // The controller is built and created only for a class's first intent. Later intents
            // reach the same instance through startCommand.
            val service = services.getOrPut(name) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            service.withIntent(intent).startCommand(0, services.size)
            // Runs the work a start posted before the next intent is delivered.
            shadowOf(Looper.getMainLooper()).idle()
        }
        for ((name, service) in services.entries.toList()) {
            // A service that called stopSelf is destroyed and forgotten, so its next start builds
            // a fresh instance.
            if (shadowOf(service.get()).isStoppedBySelf) {
                service.destroy()
                services.remove(name)
            }
        }
        // Drains the recorded stop requests so they do not pile up between calls.
        while (application.nextStoppedService != null) Unit
    }

    /**
     * One object serves as a call's Result (method set) or as a stream's EventSink (method null).
     * head() chooses the "reply" or "event" header from that.
     */
    private inner class Printer(val channel: String, val method: String?, val saveAs: String? = null) : MethodChannel.Result, EventChannel.EventSink {
        /**
         * Read by the polling loop in run() and set wherever the reply arrives, which may be
         * another thread.
         */
        @Volatile var answered = false
        private fun head() = if (method != null) JSONObject().put("reply", channel).put("method", method) else JSONObject().put("event", channel)
        override fun success(result: Any?) {
            // The result is saved before answered is set, so the script line after the call can
            // already substitute it.
            if (saveAs != null) saved[saveAs] = result
            answered = true
            print(head().put(if (method != null) "result" else "data", toJson(result)))
        }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = print(
            head().also { answered = true }.put("error", JSONObject().put("code", errorCode).put("message", errorMessage ?: JSONObject.NULL).put("details", toJson(errorDetails))),
        )
        override fun notImplemented() = print(head().also { answered = true }.put("notImplemented", true))
        /**
         * Does not set answered; only event printers receive it.
         */
        override fun endOfStream() = print(head().put("endOfStream", true))
    }

    private fun print(line: JSONObject) {
        println(line.toString())
        // Flushed per line, so a reader of stdout sees each line as soon as it is printed.
        System.out.flush()
    }

    companion object {
        /** JSON to the values Flutter's standard codec gives the platform: HashMap, ArrayList, Int (Long when too big), Double, String, Boolean, null. */
        fun fromJson(value: Any?): Any? = when (value) {
            // JSONObject.NULL and a missing value both become null.
            null, JSONObject.NULL -> null
            is JSONObject -> HashMap<String, Any?>().also { map -> value.keys().forEach { map[it] = fromJson(value.get(it)) } }
            is JSONArray -> ArrayList<Any?>().also { list -> for (i in 0 until value.length()) list.add(fromJson(value.get(i))) }
            is Int, is Long -> (value as Number).toLong().let { if (it in Int.MIN_VALUE..Int.MAX_VALUE) it.toInt() else it }
            is Number -> value.toDouble()
            else -> value
        }

        /**
         * Map keys become strings, arrays are converted via lists (a ByteArray becomes a list of
         * numbers), and any other object prints as its toString.
         */
        fun toJson(value: Any?): Any = when (value) {
            // Gives JSON null, so a null result still appears as a key in the printed line.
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

        /**
         * Int, Long, Double and Boolean keep their extra type. Everything else, such as strings,
         * lists and maps, is stored as its toString, and null as a null String extra.
         */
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
