/*
 * Runs a TLS listener on the device's Wi-Fi IPv4 address that a client on the local network uses
 * to confirm pairing, request launches and send control commands. startReceiver creates or reuses
 * a keystore RSA key and certificate, binds the socket, and hands it to a RequestHandler accept
 * thread tagged with the current generation. handleRequest parses each request target, posts the
 * work to the main thread and blocks on a latch for the answer. stopReceiver bumps generation so
 * any request carrying an older value gets 403, then clears the socket state and cancels a pending
 * launch. The network callback and restartTask rebuild the listener when the network changes.
 */
package app.casting

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import app.cleanup.CleanupTask
import app.dispatch.LaunchRequest
import app.launch.LaunchAdmission
import app.network.NetworkCallbackHandler
import app.session.ActiveSession
import app.tasks.RequestHandler
import com.lorlatra.app.MainActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.math.BigInteger
import java.net.BindException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Calendar
import java.util.Date
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import java.util.regex.Pattern
import javax.crypto.Cipher
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import javax.security.auth.x500.X500Principal

class ReceiverServer(context: MainActivity, messenger: BinaryMessenger) {
    val channel = MethodChannel(messenger, "tivi_dude/fire_tv_casting")
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Core size 0 lets idle threads end after 30 s; with 4 threads busy and 4 tasks queued,
     * AbortPolicy rejects further work by throwing RejectedExecutionException.
     */
    val executor = ThreadPoolExecutor(
        0,
        4,
        30L,
        TimeUnit.SECONDS,
        ArrayBlockingQueue(4),
        ThreadPoolExecutor.AbortPolicy(),
    )
    /**
     * The bound port is stored here so a restart tries to come back on the same port.
     */
    val prefs = context.getSharedPreferences("fire_tv_casting_receiver", Context.MODE_PRIVATE)
    val portKey = "listener_port"
    val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Posted restarts run non-strict, so a busy stored port falls back to a free one instead of
     * failing.
     */
    val restartTask = Runnable { startReceiver(strict = false) }
    val networkCallback = NetworkCallbackHandler(this, 1)
    val counter = AtomicLong()
    /**
     * Holds at most one outstanding pairing token: each buildPairingInfo call replaces it, and a
     * pair-confirm request consumes it by compareAndSet.
     */
    val pendingPairing = AtomicReference<PairingState?>()

    /**
     * Gates both startReceiver and handleRequest; volatile because accept threads read it.
     */
    @Volatile var ready = false
    var serverSocket: SSLServerSocket? = null
    var boundAddress: InetAddress? = null
    var fingerprint: String? = null
    var pendingLaunch: LaunchRequest? = null
    var networkCallbackRegistered = false
    var retryCount = 0
    /**
     * Each accept thread captures the value current when it starts; a thread started at 3 is shut
     * out once a stop raises this to 4, because handleRequest then answers its requests with 403.
     */
    @Volatile var generation = 0L
    var activeSession: ActiveSession? = null

    init {
        channel.setMethodCallHandler(CastingCallHandler(this, 3))
    }

    // With strict set, a busy stored port fails the start instead of falling back to any free port.
    fun startReceiver(
        reply: MethodChannel.Result? = null,
        strict: Boolean = false,
    ) {
        // Until ready, no key or socket work happens and the start is refused with
        // receiver_not_ready.
        if (!ready) {
            reply?.error("receiver_not_ready", null, null)
            return
        }
        try {
            val address = findLocalAddress()
            val existing = serverSocket
            val existingFingerprint = fingerprint
            // An open socket on the same address is kept, and only fresh pairing info with a new
            // token is returned, so the port and fingerprint stay stable across repeated calls.
            if (
                existing != null &&
                !existing.isClosed &&
                boundAddress == address &&
                existingFingerprint != null
            ) {
                reply?.success(buildPairingInfo(existing, address, existingFingerprint))
                return
            }

            // Stopping first bumps generation, so the old accept thread cannot serve requests once
            // the new socket exists.
            stopReceiver()
            val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            // The key pair is generated once under this alias and reused afterwards, which keeps
            // the fingerprint unchanged across restarts while the keystore entry exists.
            if (!store.containsAlias("tivi_dude_casting_tls_v2")) {
                // Backdating by a minute keeps a peer whose clock runs slightly behind from seeing
                // the certificate as not yet valid.
                val notBefore = Date(System.currentTimeMillis() - 60000)
                val notAfter = Calendar.getInstance().run {
                    add(Calendar.YEAR, 10)
                    time
                }
                KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_RSA,
                    "AndroidKeyStore",
                ).apply {
                    initialize(
                        KeyGenParameterSpec.Builder(
                            "tivi_dude_casting_tls_v2",
                            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_DECRYPT or KeyProperties.PURPOSE_VERIFY,
                        )
                            .setKeySize(2048)
                            .setDigests(
                                KeyProperties.DIGEST_NONE,
                                KeyProperties.DIGEST_SHA256,
                                KeyProperties.DIGEST_SHA512,
                            )
                            .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                            .setEncryptionPaddings(
                                KeyProperties.ENCRYPTION_PADDING_NONE,
                                KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1,
                            )
                            .setCertificateSubject(X500Principal("CN=Demo Local Casting"))
                            .setCertificateSerialNumber(BigInteger.ONE)
                            .setCertificateNotBefore(notBefore)
                            .setCertificateNotAfter(notAfter)
                            .build(),
                    )
                    generateKeyPair()
                }
            }

            val certificate = store.getCertificate("tivi_dude_casting_tls_v2") as X509Certificate
            val privateKey = store.getKey("tivi_dude_casting_tls_v2", null) as PrivateKey
            // A key that does not match the certificate throws here and ends in the catch below
            // with receiver_unavailable.
            verifyKeyPair(privateKey, certificate)
            // SHA-256 of the DER certificate as 64 lowercase hex characters, the value returned to
            // the client in the pairing info.
            val certificateFingerprint = MessageDigest.getInstance("SHA-256")
                .digest(certificate.encoded)
                .joinToString("") { byte -> "%02x".format(byte) }

            val keyManager = ReceiverKeyManager(privateKey, certificate)
            // Only the server key manager is supplied; null trust managers and random source fall
            // back to the provider defaults.
            val sslContext = SSLContext.getInstance("TLS").apply {
                init(arrayOf(keyManager), null, null)
            }
            val preferredPort = prefs.getInt(portKey, 0)
            // Port 0 means any free port. If the stored port, say 45123, is busy and strict is
            // false, the bind is retried on port 0; with strict set, or nothing stored, the
            // BindException propagates.
            val serverSocket = try {
                bindTlsServerSocket(sslContext, address, preferredPort)
            } catch (bindError: BindException) {
                if (strict || preferredPort == 0) {
                    throw bindError
                }
                bindTlsServerSocket(sslContext, address, 0)
            }

            // Only a changed port is written, so the first start (stored 0) or a fallback records
            // the newly chosen port.
            if (serverSocket.localPort != preferredPort) {
                prefs.edit().putInt(portKey, serverSocket.localPort).apply()
            }
            this.serverSocket = serverSocket
            boundAddress = address
            fingerprint = certificateFingerprint
            // Captured after stopReceiver has incremented the field, so the new thread carries the
            // current value.
            val generation = generation
            // The daemon accept thread does not keep the process alive.
            Thread(RequestHandler(this, serverSocket, generation, 2), "DemoCastingAccept")
                .apply {
                    isDaemon = true
                    start()
                }
            // Registration is idempotent, so repeated successful starts register the callback only
            // once.
            registerNetworkCallback()
            Log.i("DemoLocalCasting", "stage=receiver_ready restored=$strict")
            reply?.success(buildPairingInfo(serverSocket, address, certificateFingerprint))
        } catch (error: Exception) {
            logFailure("startup", error)
            stopReceiver()
            reply?.error("receiver_unavailable", null, null)
        }
    }

    /**
     * The socket is created unbound so options can be set before bind: reuseAddress allows
     * rebinding a port still in TIME_WAIT, and only TLS 1.2 with two ECDHE-RSA AES-GCM suites is
     * enabled. require throws IllegalArgumentException when the provider supports neither suite.
     * The backlog is 8. On any error the socket is closed before the rethrow, so a half-configured
     * socket is not left open.
     */
    fun bindTlsServerSocket(
        context: SSLContext,
        address: InetAddress,
        port: Int,
    ): SSLServerSocket =
        (context.serverSocketFactory.createServerSocket() as SSLServerSocket).apply {
            try {
                reuseAddress = true
                enabledProtocols = arrayOf("TLSv1.2")
                val suites = supportedCipherSuites
                    .filter { suite ->
                        suite == "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256" ||
                            suite == "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384"
                    }
                    .toTypedArray()
                require(suites.isNotEmpty())
                enabledCipherSuites = suites
                bind(InetSocketAddress(address, port), 8)
            } catch (error: Exception) {
                runCatching { close() }
                throw error
            }
        }

    /**
     * Round-trips 32 random bytes through the private key and the certificate's public key with
     * PKCS#1 padding; check throws IllegalStateException when the result differs, using a
     * constant-time comparison.
     */
    fun verifyKeyPair(privateKey: PrivateKey, certificate: X509Certificate) {
        val challenge = ByteArray(32)
        SecureRandom().nextBytes(challenge)
        val encrypted = Cipher.getInstance("RSA/ECB/PKCS1Padding").run {
            init(Cipher.ENCRYPT_MODE, privateKey)
            doFinal(challenge)
        }
        val decrypted = Cipher.getInstance("RSA/ECB/PKCS1Padding").run {
            init(Cipher.DECRYPT_MODE, certificate.publicKey)
            doFinal(encrypted)
        }
        check(MessageDigest.isEqual(challenge, decrypted))
    }

    /**
     * Each call mints a new 32-byte token; URL-safe base64 without padding gives 43 characters
     * (256 bits / 6 rounds up to 43). It replaces any earlier pending token and expires 135 s
     * later on the elapsedRealtime clock, which wall-clock changes do not move.
     */
    fun buildPairingInfo(
        socket: ServerSocket,
        address: InetAddress,
        fingerprint: String,
    ): Map<String, Any> {
        val proof = ByteArray(32).also(SecureRandom()::nextBytes)
        val token = Base64.encodeToString(proof, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        pendingPairing.set(
            PairingState(
                token = token,
                expiresAt = SystemClock.elapsedRealtime() + 135000,
            ),
        )
        return mapOf(
            "host" to address.hostAddress,
            "port" to socket.localPort,
            "fingerprint" to fingerprint,
            "confirmationProof" to token,
        )
    }

    /**
     * Returns an HTTP status and JSON body for a request target; anything not matched below, as
     * well as any request from a stale generation, gets 403 with an empty body.
     */
    fun handleRequest(target: String, socketGeneration: Long): Pair<Int, JSONObject> {
        if (socketGeneration != generation || !ready) {
            return forbiddenResponse()
        }

        if (target == "/v1/health") {
            return Pair(200, JSONObject().put("ready", true))
        }
        // Queries and fragments are refused, so the segments parsed below are the whole target.
        if (
            !target.startsWith("/") ||
            target.contains('?') ||
            target.contains('#')
        ) {
            return forbiddenResponse()
        }

        // For example, "/v1/pair-confirm/TOKEN/-" splits into four segments; a trailing slash adds
        // an empty segment, changes the count and falls through to 403.
        val segments = target.drop(1).split('/')
        if (segments.size == 4 && segments[0] == "v1" && segments[1] == "pair-confirm") {
            val requestToken = segments[2]
            val trustedName = segments[3]
            val pending = pendingPairing.get() ?: return forbiddenResponse()
            // The length check rejects malformed tokens early, then expiry is checked, then the
            // bytes are compared in constant time.
            if (
                requestToken.length != 43 ||
                pending.expiresAt <= SystemClock.elapsedRealtime() ||
                !MessageDigest.isEqual(
                    requestToken.toByteArray(Charsets.UTF_8),
                    pending.token.toByteArray(Charsets.UTF_8),
                )
            ) {
                return forbiddenResponse()
            }
            // An empty name or one with control or format characters is dropped, not rejected.
            val platformName = if (trustedName == "-") {
                null
            } else {
                // A non-"-" name must be valid base64url; a failure here returns before the token
                // is consumed, so it stays pending.
                val decoded = decodeToken(trustedName) ?: return forbiddenResponse()
                String(decoded, Charsets.UTF_8)
                    .trim()
                    .take(40)
                    .takeIf { name ->
                        name.isNotEmpty() &&
                            name.none { character ->
                                Character.isISOControl(character) ||
                                    Character.getType(character) == Character.FORMAT.toInt()
                            }
                    }
            }

            // Consumes the token exactly once: a concurrent confirm, or a newer token set by
            // buildPairingInfo, makes this fail with 403.
            if (!pendingPairing.compareAndSet(pending, null)) {
                return forbiddenResponse()
            }

            // The main-thread task receives the hex SHA-256 of the token rather than the token
            // itself.
            val nonce = MessageDigest.getInstance("SHA-256")
                .digest(requestToken.toByteArray(Charsets.UTF_8))
                .joinToString("") { byte -> "%02x".format(byte) }
            val prompted = CountDownLatch(1)
            val approved = AtomicBoolean(false)
            mainHandler.post(PairConfirmTask(socketGeneration, this, prompted, nonce, platformName, approved))
            // The answer is 200 only if the main thread counts down within 2 s and set approved;
            // on timeout the token is already consumed, so a new pairing round is needed.
            return if (prompted.await(2, TimeUnit.SECONDS) && approved.get()) {
                Pair(200, JSONObject())
            } else {
                forbiddenResponse()
            }
        }
        val hasLaunch = segments.size == 2 && segments[0] == "v1"
        // The launch target is "/v1/" plus a 43-character base64url token, the same shape as a
        // pairing token; "pair-confirm" is handled above and never reaches here.
        if (hasLaunch && segments[1].matches(Regex("[A-Za-z0-9_-]{43}"))) {
            val requestToken = segments[1]
            val token = UUID.randomUUID().toString()
            // The latch, the cancelled flag and the admitted field are shared with LaunchAdmission
            // on the main thread.
            val latch = CountDownLatch(1)
            val cancelled = AtomicBoolean(false)
            val request = LaunchRequest().apply {
                this.token = token
                this.latch = latch
                this.cancelled = cancelled
                this.admitted = false
            }
            mainHandler.post(LaunchAdmission(socketGeneration, this, request, requestToken))
            // On a 12 s timeout, admitted is read under the request's lock, the same lock
            // stopReceiver takes, so admission and cancellation cannot interleave: an already
            // admitted request still succeeds, otherwise it is marked cancelled and cleanup is
            // posted.
            if (!latch.await(12, TimeUnit.SECONDS)) {
                val detached = synchronized(request) {
                    if (request.admitted) {
                        true
                    } else {
                        cancelled.set(true)
                        false
                    }
                }
                if (!detached) {
                    Log.w("DemoLocalCasting", "stage=admission_timeout")
                    mainHandler.post(CleanupTask(3, this, request))
                    return forbiddenResponse()
                }
            }
            return if (request.admitted) {
                Pair(200, JSONObject())
            } else {
                forbiddenResponse()
            }
        }

        // The control target is /v1/control/operation/revision/action/launchRevision/payload; for
        // example "/v1/control/seek/5/set/-/AQI" gives revision 5, no launch revision and payload
        // bytes 0x01 0x02.
        if (
            segments.size == 7 &&
            segments[0] == "v1" &&
            segments[1] == "control"
        ) {
            val operation = segments[2]
            val revision = segments[3].toLongOrNull() ?: return forbiddenResponse()
            val action = segments[4]
            val launchRevision = if (segments[5] == "-") {
                null
            } else {
                segments[5].toLongOrNull() ?: return forbiddenResponse()
            }
            val payload = decodeToken(segments[6]) ?: return forbiddenResponse()
            val completed = CountDownLatch(1)
            // Preset to 403, so the result stays 403 if the task counts down without setting it.
            val result = AtomicReference<Pair<Int, JSONObject>>()
            result.set(forbiddenResponse())
            mainHandler.post(
                ControlTask(
                    socketGeneration,
                    this,
                    operation,
                    revision,
                    action,
                    launchRevision,
                    payload,
                    completed,
                    result,
                ),
            )
            // A stop action is given 10 s to complete; every other action gets 7 s.
            val waitSeconds =
                if (action == "stop") 10L else 7L
            // After a timeout the request gets 403 even if the task finishes later.
            if (!completed.await(waitSeconds, TimeUnit.SECONDS)) {
                return forbiddenResponse()
            }
            return result.get()
        }

        return forbiddenResponse()
    }

    /**
     * Accepts 1 to 160 base64url characters (up to 120 bytes decoded); a length such as 5 that
     * cannot be base64 makes decode throw, which runCatching turns into null.
     */
    fun decodeToken(token: String): ByteArray? {
        if (!Pattern.compile("[A-Za-z0-9_-]{1,160}").matcher(token).matches()) {
            return null
        }
        val result = runCatching {
            Base64.decode(token, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        }
        return result.getOrNull()
    }

    fun forbiddenResponse(): Pair<Int, JSONObject> =
        Pair(403, JSONObject())

    /**
     * The active network must be Wi-Fi, and the first IPv4 site-local, non-loopback link address
     * is used; requireNotNull and require throw IllegalArgumentException, and first throws
     * NoSuchElementException when no address qualifies, all caught by startReceiver.
     */
    fun findLocalAddress(): InetAddress {
        val network = requireNotNull(connectivity.activeNetwork)
        val capabilities = requireNotNull(connectivity.getNetworkCapabilities(network))
        require(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
        return requireNotNull(connectivity.getLinkProperties(network))
            .linkAddresses
            .map(LinkAddress::getAddress)
            .first { address ->
                address is Inet4Address &&
                    address.isSiteLocalAddress &&
                    !address.isLoopbackAddress
            }
    }

    /**
     * Reads byte by byte up to LF, allowing only printable ASCII and CR, and requires the line to
     * end in CR, which is dropped: "GET / HTTP/1.1\r\n" yields "GET / HTTP/1.1". End of stream, a
     * disallowed byte or 2049 bytes before LF all throw IllegalArgumentException.
     */
    fun readRequestLine(stream: BufferedInputStream): String {
        val bytes = ByteArrayOutputStream()
        while (bytes.size() <= 2048) {
            val value = stream.read()
            require(value >= 0)
            if (value == '\n'.code) break
            require(value in 32 until 127 || value == '\r'.code)
            bytes.write(value)
        }
        if (bytes.size() > 2048) {
            throw IllegalArgumentException()
        }
        val data = bytes.toByteArray()
        require(data.isNotEmpty() && data.last() == '\r'.code.toByte())
        return String(data, 0, data.lastIndex, Charsets.ISO_8859_1)
    }

    /**
     * Only class names are logged, never exception messages.
     */
    fun logFailure(stage: String, error: Exception) {
        Log.w(
            "DemoLocalCasting",
            "stage=$stage type=${error.javaClass.simpleName} cause=${error.cause?.javaClass?.simpleName ?: "none"}",
        )
    }

    /**
     * When ready but without an open socket, retryCount is reset and restartTask is re-posted;
     * removing it first keeps at most one restart queued.
     */
    fun restartIfStopped() {
        if (ready) {
            val socket = serverSocket
            if (socket == null || socket.isClosed) {
                retryCount = 0
                mainHandler.removeCallbacks(restartTask)
                mainHandler.post(restartTask)
            }
        }
    }

    fun stopReceiver() {
        // Incremented before the close, so requests still in flight on the old socket fail the
        // generation check.
        generation += 1
        try {
            serverSocket?.close()
        } catch (ignored: IOException) {
            // Closing is best effort; the socket is dropped either way.
        }
        serverSocket = null
        boundAddress = null
        fingerprint = null
        pendingPairing.set(null)
        activeSession = null
        val launch = pendingLaunch
        if (launch != null) {
            // Locks the same object as the timeout path in handleRequest; setting cancelled and
            // releasing the latch makes the waiting request thread return at once.
            synchronized(launch) {
                (launch.cancelled as AtomicBoolean).set(true)
                (launch.latch as CountDownLatch).countDown()
            }
            channel.invokeMethod("cancelLaunch", launch.token as String, null)
        }
        pendingLaunch = null
    }

    fun unregisterNetworkCallback() {
        // Any queued restart is dropped even when no callback is registered.
        mainHandler.removeCallbacks(restartTask)
        if (!networkCallbackRegistered) {
            return
        }
        // The flag is cleared before the call, and a failed unregister is swallowed.
        networkCallbackRegistered = false
        runCatching { connectivity.unregisterNetworkCallback(networkCallback) }
    }

    fun registerNetworkCallback() {
        if (networkCallbackRegistered) {
            return
        }
        // The flag is true only if registration did not throw, so a failed attempt is tried again
        // on the next start.
        networkCallbackRegistered = runCatching {
            connectivity.registerDefaultNetworkCallback(networkCallback)
        }.isSuccess
    }

    fun stop() {
        ready = false
        unregisterNetworkCallback()
        stopReceiver()
    }
}
