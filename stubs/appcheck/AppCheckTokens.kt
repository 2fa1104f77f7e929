// Stand-in for Firebase App Check internals (stored token, token result, token refresher); not served.
package appcheck

import android.util.Base64
import app.runner.TaskRunnable
import org.json.JSONObject
import tokens.AccessToken
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class StoredToken(private val raw: String, @JvmField val receivedAtMs: Long, @JvmField val expiresInMs: Long) : AccessToken() {
    override fun value() = raw
    fun expiresAtMs() = receivedAtMs + expiresInMs
    companion object {
        @JvmStatic fun fromRawToken(raw: String): StoredToken = JSONObject(String(Base64.decode(raw.split('.')[1], Base64.URL_SAFE))).let { StoredToken(raw, it.getLong("iat") * 1000L, (it.getLong("exp") - it.getLong("iat")) * 1000L) }
    }
}

class TokenResult(@JvmField val token: String, @JvmField val error: Exception?) {
    companion object { @JvmStatic fun of(token: AccessToken) = TokenResult(token.value(), null) }
}

class RefreshScheduler {
    lateinit var source: AppCheckClient
    @JvmField val mainExecutor = Executor(Runnable::run)
    @JvmField val executor = Executors.newSingleThreadScheduledExecutor()
    @JvmField var delaySeconds = -1L
    @JvmField var pendingRefresh: ScheduledFuture<*>? = null
    fun cancel() { pendingRefresh?.cancel(false) }
    fun schedule(delayMs: Long) { cancel(); delaySeconds = -1L; pendingRefresh = executor.schedule(TaskRunnable(this, 0), maxOf(0L, delayMs), TimeUnit.MILLISECONDS) }
}
