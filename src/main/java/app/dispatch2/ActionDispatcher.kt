/*
 * ActionDispatcher is one callback object that implements many listener and continuation
 * interfaces, and the integer kind fixed at construction picks what each entry point does and
 * which type target is cast to. It covers several jobs: resolving a Firebase multi-factor sign-in,
 * turning finished Tasks into channel replies, routing method calls to the UI thread, a worker
 * pool or a storage picker, and handling App Check token refresh, reCAPTCHA and Play Integrity
 * chains. It also uploads gzip JSON batches over HTTP, maintains a SQLite event store, matches
 * views by class and forwards caption payloads. State is shared through static registries such as
 * MultiFactorRegistry and TotpSecretRegistry, and through the target objects themselves. Calls
 * chain by creating new dispatchers: resolveMultiFactorSignIn finishes through a kind 3 instance
 * of onComplete.
 */
package app.dispatch2

import actions.PairedAction
import analytics.EventSource
import analytics.PlaybackListener
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.util.Log
import android.view.View
import androidx.media3.common.util.ListenerSet
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.container.ReorderingBufferQueue
import androidx.media3.decoder.DecoderOutputBuffer
import androidx.media3.decoder.SimpleDecoderOutputBuffer
import androidx.media3.extractor.CeaUtil
import app.audio.LiveMediaManager
import app.audio.VodPlayerManager
import app.dispatch.PendingCall
import app.jobs.HlsParser
import app.jobs.RecordingJobs
import app.runner.TaskRunnable
import app.smb.SmbMediaHandler
import appcheck.AppCheckClient
import appcheck.RefreshScheduler
import appcheck.StoredToken
import appcheck.TokenResult
import authimpl.FactorSession
import authimpl.ResolverContinuation
import authimpl.ResolverRecord
import authimpl.SignInResult
import authimpl.TotpSecretData
import backend.UploadBackend
import backend.UploadResponse
import channels.MessageReceiver
import com.google.android.datatransport.cct.internal.BatchedLogRequest
import com.google.android.datatransport.cct.internal.LogResponse
import com.google.android.datatransport.runtime.firebase.transport.ClientMetrics
import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.integrity.IntegrityTokenRequest
import com.google.android.recaptcha.RecaptchaTasksClient
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.encoders.EncodingException
import com.lorlatra.app.recording.RecordingChannels
import converters.ResultConverter
import errors.ErrorMapper
import eventstore.EventStore
import integrity.IntegrityProvider
import integrity.NonceResult
import interop.TokenChangeListener
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import json.JsonEncoderConfig
import json.JsonValueWriter
import listeners.TokenStreamHandler
import logging.LogUtil
import mappers.DroppedEventsMapper
import media.FrameDecoder
import messages.MessageReply
import messaging.MessagingHandler
import messaging.ValueCallback
import messaging.VoidCallback
import metrics.MetricsBuilder
import mfa.AuthStateCallback
import mfa.FactorAssertion
import mfa.PhoneCredential
import mfa.PhoneFactorAssertion
import mfa.TotpFactorAssertion
import playback.PlaybackParams
import recaptcha.RecaptchaProvider
import stats.DecoderStats
import storage.StorageTask
import tokens.AccessToken
import tracks.CaptionTrackReader
import views.ViewMatcher
import workers.MethodCallTask

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.Objects
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

// Shared callback object; [kind] selects which behaviour each entry point runs on [target].
class ActionDispatcher(@JvmField val target: Any?, @JvmField val kind: Int) :
    OnCompleteListener<Any?>,
    MessageReceiver,
    ReorderingBufferQueue.OutputConsumer,
    ListenerSet.Event<Any?>,
    SuccessContinuation<Any?, Any?>,
    OnFailureListener,
    MethodChannel.MethodCallHandler,
    DecoderOutputBuffer.Owner<DecoderOutputBuffer>,
    Continuation<Any?, Any?>,
    ViewMatcher,
    SynchronizationGuard.CriticalSection<Any?> {

    constructor(source: EventSource, target: Any?, kind: Int) :
        this(target, kind)

    /**
     * Kind 6 hands a PlaybackParams target to the listener's onParametersChanged. Every other kind
     * treats target as DecoderStats. A kind paired with the wrong target type fails at the cast
     * with ClassCastException.
     */
    override fun invoke(listener: Any) {
        when (kind) {
            6 -> {
                val self = target as PlaybackParams
                val playbackListener = listener as PlaybackListener
                playbackListener.onParametersChanged(self)
            }
            else -> {
                val self = target as DecoderStats
                val playbackListener = listener as PlaybackListener
                playbackListener.onDecoderStatsChanged(self)
            }
        }
    }

    /**
     * message is a positional list of resolver id, optional phone credential payload and optional
     * assertion id. Every outcome is reported through one ResultReply wrapping reply. The final
     * result comes back through a kind 3 dispatcher in onComplete, not from this method.
     */
    override fun resolveMultiFactorSignIn(message: Any?, reply: MessageReply) {
        val list = ArrayList<Any?>()
        val args = message as ArrayList<*>
        // Arguments are read by index, so a list with fewer than three entries throws
        // IndexOutOfBoundsException before any reply is sent.
        val resolverId = args[0] as String?
        val credentialPayload = args[1] as PhoneCredentialPayload?
        val assertionId = args[2] as String?
        val promise = ResultReply(list, reply, 7)

        // When no resolver is registered under resolverId, an error reply is sent and no sign-in
        // task is started.
        val resolver = MultiFactorRegistry.resolvers[resolverId] as ResolverRecord?
        if (resolver == null) {
            promise.error(ErrorMapper.toReplyError(Exception("Resolver not found")))
            return
        }

        // A phone credential payload takes precedence. The stored assertion is looked up by
        // assertionId only when the payload is null.
        val resolveWith: FactorAssertion? = if (credentialPayload != null) {
            val credential = PhoneCredential.create(credentialPayload.verificationId, credentialPayload.verificationCode)
            PhoneFactorAssertion(credential)
        } else {
            MultiFactorRegistry.assertions[assertionId] as FactorAssertion?
        }

        // The FirebaseAuth instance comes from the app name stored with the resolver, so the
        // sign-in runs against the same app that produced the multi-factor challenge.
        val firebaseAuth = FirebaseAuth.getInstance(FirebaseApp.getInstance(resolver.appName))
        val session = resolver.session
        val user = resolver.user

        val firebaseApp = firebaseAuth.app
        val authApi = firebaseAuth.api
        Preconditions.checkNotNull(resolveWith)
        Preconditions.checkNotNull(session)
        val signInTask: Task<*>

        // Both branches build the same kind of request from the assertion and the session's
        // pending token. The phone branch passes null as the third argument, while the TOTP branch
        // passes firebaseAuth.tenantId. The user is attached only when the resolver recorded one.
        when (resolveWith) {
            is PhoneFactorAssertion -> {
                val pendingToken = session.pendingToken
                Preconditions.checkNotEmpty(pendingToken)
                val authStateCallback = AuthStateCallback(firebaseAuth)
                com.google.android.gms.internal.firebase_auth_api.p0_2.a()
                val request: com.google.android.gms.internal.firebase_auth_api.AuthRequest =
                    com.google.android.gms.internal.firebase_auth_api.FinalizeMfaSignInRequest(resolveWith, pendingToken, null)
                request.withApp(firebaseApp)
                request.callback = authStateCallback
                if (user != null) {
                    request.user = user
                }
                signInTask = authApi.finalizeMfaSignIn(request)
            }
            is TotpFactorAssertion -> {
                val pendingToken = session.pendingToken
                Preconditions.checkNotEmpty(pendingToken)
                val tenantId = firebaseAuth.tenantId
                val authStateCallback = AuthStateCallback(firebaseAuth)
                val request: com.google.android.gms.internal.firebase_auth_api.AuthRequest =
                    com.google.android.gms.internal.firebase_auth_api.FinalizeMfaSignInRequest(
                        resolveWith,
                        pendingToken,
                        tenantId
                    )
                request.withApp(firebaseApp)
                request.callback = authStateCallback
                if (user != null) {
                    request.user = user
                }
                signInTask = authApi.finalizeMfaSignIn(request)
            }
            else -> {
                // Any other assertion type, including a null that gets past checkNotNull, throws
                // here synchronously, so no reply is sent from this path.
                throw IllegalArgumentException(
                    "multiFactorAssertion must be either PhoneMultiFactorAssertion " +
                        "or TotpMultiFactorAssertion."
                )
            }
        }
        // The sign-in task first passes through ResolverContinuation (kind 2). Its outcome is then
        // turned into a success payload or a mapped error by the kind 3 branch of onComplete.
        signInTask
            .continueWithTask(ResolverContinuation(resolver, 2))
            .addOnCompleteListener(ActionDispatcher(promise, 3))
    }

    /**
     * Kind 0 stores a FactorSession, kind 3 converts a sign-in result, and kind 4 stores a TOTP
     * secret. Kinds 1 and 2 only signal completion. Kind 13 and every remaining kind reply to
     * messaging callbacks. Auth kinds pass exceptions through ErrorMapper, while the messaging
     * kinds hand the raw exception to the callback.
     */
    override fun onComplete(task: Task<Any?>) {
        when (kind) {
            0 -> {
                val self = target as ResultReply
                if (task.isSuccessful) {
                    val factorSession = task.result as FactorSession?
                    val sessionId = UUID.randomUUID().toString()

                    MultiFactorRegistry.sessions[sessionId] = factorSession

                    val sessionPayload = SessionPayload()
                    sessionPayload.id = sessionId

                    self.success(sessionPayload)
                } else {
                    self.error(ErrorMapper.toReplyError(task.exception))
                }
            }
            3 -> {
                val self = target as ResultReply
                if (task.isSuccessful) {
                    val authResult = task.result as SignInResult?
                    val payload = ResultConverter.toPayload(authResult)
                    self.success(payload)
                } else {
                    self.error(ErrorMapper.toReplyError(task.exception))
                }
            }
            4 -> {
                val self = target as CompletionReply
                if (task.isSuccessful) {
                    val secret = task.result as TotpSecretData
                    // The full secret is registered under its secretKey so later calls can find it
                    // again. Only a subset of its fields is copied into the reply payload, with
                    // the integer interval and code length widened to Long.
                    TotpSecretRegistry.secrets[secret.secretKey] = secret
                    val intervalSeconds = secret.intervalSeconds.toLong()
                    val codeLength = secret.codeLength.toLong()
                    val secretKey = secret.secretKey
                    val algorithm = secret.algorithm
                    val deadline = secret.deadline
                    val payload = TotpSecretPayload()
                    payload.intervalSeconds = intervalSeconds
                    payload.codeLength = codeLength
                    payload.deadline = deadline
                    payload.algorithm = algorithm
                    // The payload requires a non-null secretKey. When it is absent, this branch
                    // throws IllegalStateException instead of calling self.error, so the reply
                    // receives neither success nor error.
                    if (secretKey == null) {
                        throw IllegalStateException("Nonnull field \"secretKey\" is null.")
                    }
                    payload.secretKey = secretKey

                    self.success(payload)
                } else {
                    self.error(ErrorMapper.toReplyError(task.exception))
                }
            }
            13 -> {
                val self = target as VoidCallback
                val pendingCalls = MessagingHandler.pendingCalls
                if (task.isSuccessful) {
                    self.success()
                } else {
                    self.error(task.exception)
                }
            }
            2 -> {
                val self = target as CompletionReply
                if (task.isSuccessful) {
                    self.complete()
                } else {
                    self.error(ErrorMapper.toReplyError(task.exception))
                }
            }
            1 -> {
                val self = target as VoidReply
                if (task.isSuccessful) {
                    self.complete()
                } else {
                    self.error(ErrorMapper.toReplyError(task.exception))
                }

            }
            else -> {
                val self = target as ValueCallback
                val pendingCalls = MessagingHandler.pendingCalls
                if (task.isSuccessful) {
                    // Every kind without its own branch forwards the raw task result, whatever its
                    // type, to a ValueCallback.
                    self.success(task.result)
                } else {
                    self.error(task.exception)
                }
            }
        }
    }

    /**
     * Kinds 17 (player) and 18 (view) post the call onto the activity's UI thread. Kind 12 runs
     * only methods listed in supportedMethods on its worker pool and answers all others with
     * notImplemented. Any other kind treats target as RecordingChannels and handles storage-related methods.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (kind) {
            17 -> {
                val self = this.target as LiveMediaManager
                self.activity.runOnUiThread(PendingCall(call, self, result, 9))
            }
            18 -> {
                val self = this.target as VodPlayerManager
                self.activity.runOnUiThread(PendingCall(self, call, result, 11))
            }
            12 -> {
                val self = this.target as SmbMediaHandler

                if (!SmbMediaHandler.supportedMethods.contains(call.method)) {
                    result.notImplemented()
                } else {
                    self.workerPool.execute(PendingCall(call, self, result, 6))
                }
            }
            else -> {
                val self = target as RecordingChannels
                val activity = self.activity as Activity
                val executor = self.executor as ExecutorService
                // When the call's arguments are not a map, an empty map is used, so MethodCallTask
                // always receives a non-null map.
                val args: Map<*, *> = call.arguments as? Map<*, *> ?: emptyMap<Any?, Any?>()
                val method = call.method

                when (method) {
                    "selectStorage" -> {
                        // The checks run in order: platform support, then no pending picker, then
                        // no active job. The first check that fails replies with its error code
                        // and nothing else runs. self.pickerResult holds the callback of a picker that is
                        // still open, which is what produces picker_busy.
                        val controller = self.jobs as RecordingJobs
                        if (!controller.isSupported()) {
                            result.error("unsupported_platform", null, null)
                        } else if (self.pickerResult != null) {
                            result.error("picker_busy", null, null)
                        } else {
                            val activeJobs = controller.database.loadJobs()

                            for (job in activeJobs) {
                                // A single job whose status is in HlsParser.ACTIVE_STATUSES is enough to
                                // refuse. The return exits onMethodCall entirely, so no picker
                                // is launched.
                                if (HlsParser.ACTIVE_STATUSES.contains(job.optString("status"))) {
                                    result.error("job_active", null, null)
                                    return
                                }
                            }

                            // Read, write, persistable and prefix grants on the chosen tree.
                            val picker = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
                                addFlags(
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                                        or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                        or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                        or Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
                                )
                            }

                            // When no activity can handle the tree picker, StorageTask kind 0 runs
                            // on the executor instead of a launch being attempted.
                            if (picker.resolveActivity(activity.packageManager) == null) {
                                executor.execute(StorageTask(self, result, 0))
                            } else {
                                try {
                                    // The callback is stored before launching so the
                                    // activity-result path can reply to it. It is cleared again
                                    // when the launch throws, so a later selectStorage is not
                                    // wrongly refused as picker_busy.
                                    self.pickerResult = result
                                    activity.startActivityForResult(picker, 6842)
                                } catch (e: Exception) {
                                    self.pickerResult = null
                                    executor.execute(StorageTask(self, result, 0))
                                }
                            }
                        }
                    }
                    "requestExactAlarmPermission" -> {
                        try {
                            // The exact-alarm settings screen is opened only on API 31 (S) and
                            // later. On older versions only StorageTask kind 1 runs. An exception
                            // from either the launch or the executor becomes the
                            // exact_alarm_unavailable error.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                activity.startActivity(
                                    Intent(
                                        android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                        android.net.Uri.parse("package:${activity.packageName}")
                                    )
                                )
                            }
                            executor.execute(StorageTask(self, result, 1))
                        } catch (e: Exception) {
                            result.error("exact_alarm_unavailable", null, null)
                        }
                    }

                    else -> {
                        executor.execute(MethodCallTask(call, self, args, result, 5))
                    }
                }

            }
        }
    }

    /**
     * The pending refresh is cancelled before a new one is scheduled, so only one refresh is
     * queued at a time. A delay of -1 marks "no failure yet". Successive failures give delays of
     * 30, 60, 120, 240, 480 and 960 seconds, and the delay then stays at 960.
     */
    override fun onFailure(e: Exception) {
        val self = target as RefreshScheduler
        self.cancel()
        // Exponential backoff starting at 30 seconds, capped at 960 seconds.
        self.delaySeconds = if (self.delaySeconds == -1L) {
            30L
        } else {
            minOf(self.delaySeconds * 2, 960L)
        }
        self.pendingRefresh = self.executor.schedule(TaskRunnable(self, 0), self.delaySeconds, TimeUnit.SECONDS)
    }

    @Suppress("UNCHECKED_CAST")
    override fun then(value: Any?): Task<Any?> {
        when (kind) {
            10 -> {
                val self = target as AppCheckClient
                val token = value as AccessToken
                self.backgroundExecutor.execute(PairedAction(11, self, token))
                self.cachedToken = token
                val manager = self.refreshManager
                val stored = if (token is StoredToken) {
                    token
                } else {
                    // A token that is not already a StoredToken is rebuilt from its raw value, so
                    // that its receive time and expiry are available for the refresh calculation.
                    StoredToken.fromRawToken(token.value())
                }
                // The refresh is due at half the lifetime plus five minutes, capped at one minute
                // before expiry. Example: received at 0 with expiresInMs 3,600,000 gives 1,800,000
                // + 300,000 = 2,100,000, which is below an expiresAtMs of 3,600,000 and so is
                // kept. With expiresInMs 400,000 the same formula gives 500,000; if expiresAtMs is
                // 400,000, the time becomes 340,000.
                manager.nextRefreshTimeMs = stored.receivedAtMs + (stored.expiresInMs * 0.5).toLong() + 300000L
                if (manager.nextRefreshTimeMs > stored.expiresAtMs()) {
                    manager.nextRefreshTimeMs = stored.expiresAtMs() - 60000L
                }
                if (manager.shouldRefresh()) {
                    val scheduler = manager.scheduler
                    val refreshTime = manager.nextRefreshTimeMs
                    // The scheduler takes a delay relative to now, so the absolute refresh time is
                    // converted by subtracting the current clock.
                    scheduler.schedule(refreshTime - System.currentTimeMillis())
                }
                for (listener in self.tokenListeners) {
                    val sink = (listener as TokenStreamHandler).sink
                    // Each sink receives its own new map holding only the token string.
                    val event = HashMap<Any?, Any?>()
                    event["token"] = token.value()
                    sink.emit(event)
                }
                val result = TokenResult.of(token)
                for (listener in self.resultListeners) {
                    (listener as TokenChangeListener).onTokenChanged(result)
                }
                return Tasks.forResult<Any?>(token)
            }
            else -> {
                val self = target as IntegrityProvider
                val nonceResult = value as NonceResult
                // The project number is widened to Long for the request builder. The integrity
                // task is cast so that it fits the continuation's Task<Any?> return type.
                return self.integrityManager.requestIntegrityToken(
                    IntegrityTokenRequest.builder()
                        .setCloudProjectNumber(self.projectNumber.toLong())
                        .setNonce(nonceResult.nonce)
                        .build()
                ) as Task<Any?>
            }
        }
    }

    /**
     * On success, the resolved RecaptchaTasksClient runs the provider's action and its Task is
     * returned. On failure, the warning is logged and a failed task carrying the same exception is
     * returned. A failed task without an exception makes requireNonNull throw
     * NullPointerException.
     */
    override fun then(task: Task<Any?>): Any? {
        val self = target as RecaptchaProvider
        if (task.isSuccessful) {
            return (task.result as RecaptchaTasksClient).executeTask(self.action)
        }
        Log.w("rCEAppCheckProvider", "Recaptcha task failed", task.exception)
        val exception = Objects.requireNonNull<Exception>(task.exception)
        return Tasks.forException<Any?>(exception)
    }

    /**
     * The decoder output buffer goes back to the FrameDecoder through releaseBuffer, so it must
     * really be a SimpleDecoderOutputBuffer.
     */
    override fun releaseOutputBuffer(outputBuffer: DecoderOutputBuffer) {
        val self = target as FrameDecoder
        self.releaseBuffer(outputBuffer as SimpleDecoderOutputBuffer)
    }

    @Throws(IOException::class)
    fun sendRequest(request: UploadRequest): UploadResponse {
        val self = target as UploadBackend
        val url = request.url as URL
        val requestTag = LogUtil.tag("CctTransportBackend")
        if (Log.isLoggable(requestTag, Log.INFO)) {
            Log.i(requestTag, String.format("Making request to: %s", url))
        }
        val urlConnection = url.openConnection() as HttpURLConnection
        // The connect timeout is fixed at 30 seconds, while the read timeout comes from the
        // backend.
        urlConnection.connectTimeout = 30000
        urlConnection.readTimeout = self.readTimeoutMs
        urlConnection.doOutput = true
        // Redirects are not followed automatically, so the 301, 302 and 307 handling below can
        // hand the Location header back to the caller.
        urlConnection.instanceFollowRedirects = false
        urlConnection.requestMethod = "POST"
        urlConnection.setRequestProperty("User-Agent", "datatransport/3.3.0 android/")
        urlConnection.setRequestProperty("Content-Encoding", "gzip")
        urlConnection.setRequestProperty("Content-Type", "application/json")
        urlConnection.setRequestProperty("Accept-Encoding", "gzip")
        val apiKey = request.apiKey as String?
        if (apiKey != null) {
            urlConnection.setRequestProperty("X-Goog-Api-Key", apiKey)
        }
        try {
            // The nested use blocks close the gzip stream before the connection stream, which
            // writes the gzip trailer. The flush at the end pushes the BufferedWriter's pending
            // characters into the gzip stream before that close.
            urlConnection.outputStream.use { output ->
                GZIPOutputStream(output).use { wrappedOutput ->
                    val encoder = self.encoder
                    val payload = request.payload as BatchedLogRequest
                    val writer = BufferedWriter(OutputStreamWriter(wrappedOutput))
                    val config = encoder.config as JsonEncoderConfig
                    val valueWriter = JsonValueWriter(
                        writer,
                        config.objectEncoders,
                        config.valueEncoders,
                        config.fallbackEncoder,
                        config.ignoreNulls
                    )
                    valueWriter.write(payload)
                    valueWriter.finish()
                    valueWriter.jsonWriter.flush()
                }
            }
        } catch (e: ConnectException) {
            LogUtil.error(e, "CctTransportBackend", "Couldn't open connection, returning with 500")
            return UploadResponse(500, null, 0L)
        } catch (e: UnknownHostException) {
            LogUtil.error(e, "CctTransportBackend", "Couldn't open connection, returning with 500")
            return UploadResponse(500, null, 0L)
        } catch (e: EncodingException) {
            LogUtil.error(e, "CctTransportBackend", "Couldn't encode request, returning with 400")
            return UploadResponse(400, null, 0L)
        } catch (e: IOException) {
            LogUtil.error(e, "CctTransportBackend", "Couldn't encode request, returning with 400")
            return UploadResponse(400, null, 0L)
        }
        val responseCode = urlConnection.responseCode
        val statusTag = LogUtil.tag("CctTransportBackend")
        if (Log.isLoggable(statusTag, Log.INFO)) {
            Log.i(statusTag, String.format("Status Code: %d", responseCode))
        }
        LogUtil.debug(
            "CctTransportBackend",
            "Content-Type: %s",
            urlConnection.getHeaderField("Content-Type")
        )
        LogUtil.debug(
            "CctTransportBackend",
            "Content-Encoding: %s",
            urlConnection.getHeaderField("Content-Encoding")
        )
        // A redirect is returned with the Location header parsed as a URL and a zero wait. Any
        // other status except 200 is returned as-is with no URL and a zero wait.
        if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
            val redirect = urlConnection.getHeaderField("Location")
            return UploadResponse(responseCode, URL(redirect), 0L)
        }
        if (responseCode != 200) {
            return UploadResponse(responseCode, null, 0L)
        }
        // The body is gunzipped only when the response declares gzip Content-Encoding. Only
        // nextRequestWaitMillis is taken from the parsed reply, and both streams are closed by the
        // nested use blocks.
        return urlConnection.inputStream.use { message ->
            if ("gzip" == urlConnection.getHeaderField("Content-Encoding")) {
                GZIPInputStream(message)
            } else {
                message
            }.use {
                val reader = BufferedReader(InputStreamReader(it))
                val nextRequestMillis = LogResponse.fromJson(reader).nextRequestWaitMillis
                UploadResponse(responseCode, null, nextRequestMillis)
            }
        }
    }


    /**
     * Kind 28 purges expired events and returns the number of rows deleted. Kind 27 reads the
     * dropped-event table into a ClientReport. Every other kind clears that table and stamps the
     * upload time. Each kind runs inside one transaction.
     */
    override fun execute(): Any? {
        when (kind) {
            28 -> {
                val self = target as EventStore

                // Example: clock 1,000,000 with maxEventAgeMs 600,000 gives a cutoff of 400,000.
                // Events with timestamp_ms below 400,000 are first counted per transport_name and
                // recorded as MESSAGE_TOO_OLD drops, then deleted.
                val minTimestamp = self.clock.time() - self.config.maxEventAgeMs
                val db = self.database()
                db.beginTransaction()
                try {
                    val selectionArgs = arrayOf(minTimestamp.toString())
                    val cursor = db.rawQuery(
                        "SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name",
                        selectionArgs
                    )
                    try {
                        while (cursor.moveToNext()) {
                            self.recordDropped(cursor.getInt(0), cursor.getString(1), LogEventDropped.Reason.MESSAGE_TOO_OLD)
                        }
                    } finally {
                        cursor.close()
                    }

                    // The delete uses the same selectionArgs as the count, so inside the
                    // transaction the rows recorded as dropped are exactly the rows deleted.
                    val deleted = db.delete(
                        "events",
                        "timestamp_ms < ?",
                        selectionArgs
                    )

                    // The transaction is marked successful just before returning, and the finally
                    // block then commits it. An exception at any earlier step reaches
                    // endTransaction unmarked, which rolls back both the drop records and the
                    // delete.
                    db.setTransactionSuccessful()

                    return deleted
                }
                finally {
                    db.endTransaction()
                }
            }
            27 -> {
                val self = target as EventStore
                // The builder starts with no time window, no global metrics, an empty source list
                // and an empty namespace. DroppedEventsMapper fills it row by row, using
                // countsBySource to group the counts.
                val builder = MetricsBuilder(9, false)
                builder.timeWindow = null
                builder.sourceMetrics = ArrayList<Any?>()
                builder.globalMetrics = null
                builder.appNamespace = ""
                val countsBySource = HashMap<Any?, Any?>()

                val db = self.database()
                db.beginTransaction()
                try {
                    val report = EventStore.withCursor(
                        db.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped", arrayOf<String>()),
                        DroppedEventsMapper(self, countsBySource, builder, 16)
                    ) as ClientMetrics
                    db.setTransactionSuccessful()
                    return report
                } finally {
                    db.endTransaction()
                }
            }
            else -> {
                val store = (target as RecordingChannels).activityResultListener as EventStore
                val db = store.database()
                db.beginTransaction()
                try {
                    // Clearing the dropped counts and writing last_metrics_upload_ms in one
                    // transaction keeps the two consistent: either both change or neither does.
                    // The clock value is a long concatenated straight into the SQL text.
                    db.compileStatement("DELETE FROM log_event_dropped").execute()
                    db.compileStatement(
                        "UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.clock.time()
                    ).execute()
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
                return null
            }

        }
    }

    /**
     * Returns true as soon as the view is an instance of any class in the target array. An empty
     * array returns false.
     */
    override fun isInstanceOfAny(view: View): Boolean {
        @Suppress("UNCHECKED_CAST")
        val self = target as Array<Class<*>>
        for (viewClass in self) {
            if (viewClass.isInstance(view)) {
                return true
            }
        }
        return false
    }

    /**
     * Kind 8 parses the payload as SEI and every other kind as user data. Both pass the timestamp
     * and the track reader's outputs through unchanged.
     */
    override fun consume(presentationTimeUs: Long, seiBuffer: ParsableByteArray) {
        when (kind) {
            8 -> {
                CeaUtil.consume(presentationTimeUs, seiBuffer, (target as CaptionTrackReader).outputs)
            }
            else -> {
                CeaUtil.consumeCcData(presentationTimeUs, seiBuffer, (target as CaptionTrackReader).outputs)
            }
        }
    }
}
