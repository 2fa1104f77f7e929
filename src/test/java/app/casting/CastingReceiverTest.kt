/*
 * Runs the casting receiver inside a Robolectric MainActivity and talks to it over real TLS
 * sockets. Setup fakes a connected Wi-Fi network whose link address is a site-local IPv4 address
 * found on lo, and replaces the Dart side of the engine's messenger with a stub that records calls
 * and gives fixed answers. Each test starts the receiver through the method channel, which returns
 * host, port, certificate fingerprint and a confirmation token. request then sends one GET from a
 * pool thread, pinned to that fingerprint, while the main looper is pumped. tearDown stops the
 * receiver and shuts down the pool.
 */
package app.casting

import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import android.util.Base64
import com.lorlatra.app.MainActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import java.net.Inet4Address
import java.net.NetworkInterface
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager

// Needs a site-local IPv4 address on lo: run inside a network namespace that has one (see README).
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class CastingReceiverTest {
    val channel = "tivi_dude/fire_tv_casting"
    /**
     * Every call the receiver makes on the channel, in order; tests pick calls out by method name.
     */
    val dartCalls = mutableListOf<MethodCall>()
    val pool = Executors.newCachedThreadPool()
    lateinit var messenger: BinaryMessenger
    /**
     * Written by the trust manager during every handshake before the comparison, so it holds the
     * server's fingerprint even when pinning fails.
     */
    var seenFingerprint: String? = null

    @Before
    fun setUp() {
        keystore.AndroidKeyStoreProvider.install()
        // The first site-local IPv4 address on lo becomes the fake network's link address below;
        // without one, every test fails here with this message.
        val address = NetworkInterface.getByName("lo").inetAddresses.toList()
            .firstOrNull { it is Inet4Address && it.isSiteLocalAddress }
            ?: throw AssertionError("no site-local IPv4 address on lo: run the tests in their network namespace")
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // The connectivity shadows report one connected Wi-Fi network as active, with Wi-Fi
        // transport capabilities and link properties holding that address as a /32.
        val info = ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED,
        )
        val network = ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).apply {
            addNetwork(network, info)
            setActiveNetworkInfo(info)
            setNetworkCapabilities(network, capabilities)
            setLinkProperties(network, LinkProperties().apply { addLinkAddress(LinkAddress(address, 32)) })
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        // Calls on other channels answer notImplemented, and a call sent without a reply callback
        // is answered into NoReply, so its result is dropped.
        messenger.dartSide = dart@{ name, call, reply ->
            val result = reply ?: NoReply
            if (name != channel) return@dart result.notImplemented()
            dartCalls += call
            // pairConfirm and launchAdmission are accepted with true; control answers status 202
            // with a position of 5, which controlAnswerComesFromDartSide expects back as the HTTP
            // status and JSON body.
            when (call.method) {
                "pairConfirm", "launchAdmission" -> result.success(true)
                "control" -> result.success(mapOf("status" to 202, "body" to mapOf("position" to 5)))
                else -> result.notImplemented()
            }
        }
    }

    @After
    fun tearDown() {
        // Stopping here closes the receiver between tests, as stoppedReceiverRefuses shows;
        // shutdownNow interrupts any request still waiting.
        callReceiver("stopReceiver")
        pool.shutdownNow()
    }

    fun callReceiver(method: String): Any? {
        var answer: Any? = null
        // An error reply is reduced to its code and notImplemented to that word, so callers
        // compare a single value; the main looper is idled once to deliver the reply.
        messenger.send(channel, MethodCall(method, emptyMap<String, Any>()), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = errorCode }
            override fun notImplemented() { answer = "notImplemented" }
        })
        shadowOf(Looper.getMainLooper()).idle()
        return answer
    }

    fun start(): Map<*, *> = callReceiver("startReceiver") as Map<*, *>

    /**
     * Lowercase hex, two digits per byte: a byte of -1 formats as ff, because Java formats a
     * negative Byte as its unsigned value, so a digest gives 64 characters.
     */
    fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    // One GET over TLS; the main looper runs meanwhile, since the receiver hands each request to it.
    fun request(info: Map<*, *>, target: String): Pair<Int, String> {
        // Accepts only a server whose leaf certificate, hashed with SHA-256 over its DER encoding,
        // equals the fingerprint from startReceiver; checkClientTrusted always throws, and no
        // issuers are offered.
        val pinning = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) = throw CertificateException()
            override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
                seenFingerprint = sha256(chain[0].encoded)
                if (seenFingerprint != info["fingerprint"]) throw CertificateException()
            }
            override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
        }
        val tls = SSLContext.getInstance("TLS").apply { init(null, arrayOf(pinning), null) }
        // readBytes returns only at end of stream, so the receiver must close the connection after
        // its response; otherwise the 20 s read timeout ends the request with an exception.
        val reply = pool.submit(Callable {
            (tls.socketFactory.createSocket(info["host"] as String, info["port"] as Int) as SSLSocket).use { socket ->
                socket.soTimeout = 20000
                socket.outputStream.write("GET $target HTTP/1.1\r\nHost: receiver\r\n\r\n".toByteArray())
                String(socket.inputStream.readBytes(), Charsets.UTF_8)
            }
        })
        while (!reply.isDone) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        val text = reply.get()
        // From "HTTP/1.1 200 OK", the text after the first space starts with 200, and the body is
        // everything after the first blank line.
        return Pair(text.substringAfter(' ').take(3).toInt(), text.substringAfter("\r\n\r\n"))
    }

    @Test
    fun startGivesPinnedPairingInfoAndHealthAnswers() {
        val info = start()
        // 43 characters is the unpadded base64 length of 32 bytes.
        assertEquals(43, (info["confirmationProof"] as String).length)
        val (status, body) = request(info, "/v1/health")
        assertEquals(200, status)
        assertEquals(true, JSONObject(body).getBoolean("ready"))
        assertEquals(info["fingerprint"], seenFingerprint)
        // A second start keeps the socket and the certificate, with a fresh token.
        val again = start()
        assertEquals(info["port"], again["port"])
        assertEquals(info["fingerprint"], again["fingerprint"])
        // The first info still reaches the receiver because port and fingerprint are unchanged;
        // this path, with its trailing slash, is answered 403.
        assertEquals(403, request(info, "/v1/health/").first)
    }

    @Test
    fun pairConfirmTokenIsUsedOnce() {
        val info = start()
        val token = info["confirmationProof"] as String
        // "Phone" encodes as UGhvbmU, URL-safe, with padding and line breaks removed.
        val name = Base64.encodeToString("Phone".toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        assertEquals(200, request(info, "/v1/pair-confirm/$token/$name").first)
        val prompt = dartCalls.single { it.method == "pairConfirm" }
        // The Dart side receives the hex SHA-256 of the token as nonce, not the token itself.
        assertEquals(sha256(token.toByteArray()), prompt.argument<String>("nonce"))
        assertEquals("Phone", prompt.argument<String>("name"))
        // Reusing the token is refused before Dart is asked, as the unchanged count of pairConfirm
        // calls shows.
        assertEquals(403, request(info, "/v1/pair-confirm/$token/-").first)
        assertEquals(1, dartCalls.count { it.method == "pairConfirm" })
    }

    @Test
    fun admittedLaunchGetsOk() {
        val info = start()
        // A 43-character segment directly under /v1 is passed to Dart as a launch admission
        // carrying that token.
        val requestToken = "A".repeat(43)
        assertEquals(200, request(info, "/v1/$requestToken").first)
        val launch = dartCalls.single { it.method == "launchAdmission" }
        assertEquals(requestToken, launch.argument<String>("requestToken"))
    }

    @Test
    fun controlAnswerComesFromDartSide() {
        val info = start()
        // The path fields become operation seek, revision 5 as a Long, action set, a dash for a
        // null launchRevision, and AQI, the unpadded base64url of bytes 1 and 2.
        val (status, body) = request(info, "/v1/control/seek/5/set/-/AQI")
        assertEquals(202, status)
        assertEquals(5, JSONObject(body).getInt("position"))
        val control = dartCalls.single { it.method == "control" }
        assertEquals("seek", control.argument<String>("operation"))
        assertEquals(5L, control.argument<Long>("revision"))
        assertEquals("set", control.argument<String>("action"))
        assertNull(control.argument<Long>("launchRevision"))
        assertArrayEquals(byteArrayOf(1, 2), control.argument<ByteArray>("payload"))
    }

    @Test
    fun stoppedReceiverRefuses() {
        val info = start()
        assertEquals(null, callReceiver("stopReceiver"))
        // fail throws AssertionError, an Error that the Exception catch below does not take, so
        // any answer from the stopped receiver still fails the test.
        try {
            request(info, "/v1/health")
            fail("a stopped receiver answered")
        } catch (expected: Exception) {
            // The socket is closed, so the connection is refused.
        }
    }
}

/**
 * A Result that ignores every outcome, used when the receiver sends a call without a reply
 * callback.
 */
object NoReply : MethodChannel.Result {
    override fun success(result: Any?) {}
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
    override fun notImplemented() {}
}
