/*
 * Open SMB sessions by id, shared by the network-media channel (which opens them) and the VOD
 * player's smbmedia data source (which reads files through them).
 */
package app.smb

import android.util.Log
import app.runner.TaskRunnable
import com.hierynomus.mssmb2.SMBApiException
import com.hierynomus.smbj.SMBClient
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService

class SessionStore(val clientFactory: () -> SMBClient) {
    val lock = Any()
    var closed = false
    val sessions: MutableMap<String, SessionHandle> = ConcurrentHashMap()

    /** Refuses new sessions and closes every open one on the executor. */
    fun closeAll(executor: ExecutorService) {
        val handles = synchronized(lock) {
            closed = true
            val open = sessions.values.toList()
            sessions.clear()
            open
        }
        if (handles.isNotEmpty()) executor.execute(TaskRunnable(1, handles, null))
    }

    companion object {
        fun trace(stage: String, error: Throwable?) {
            if (error == null) Log.d("LorlaTraSmb", "stage=$stage") else Log.w("LorlaTraSmb", "stage=$stage failed: ${error.javaClass.simpleName}")
        }

        fun closeQuietly(closeable: AutoCloseable?) {
            try {
                closeable?.close()
            } catch (_: Exception) {
            }
        }

        /** A listing failure as the channel reports it: refused access or an unavailable share. */
        fun toException(error: Throwable): Throwable = when {
            error is NetworkMediaException -> error
            error is SMBApiException && ConnectStatusMapping.byOrdinal[error.status.ordinal] >= 5 -> NetworkMediaException("permission_denied")
            else -> NetworkMediaException("unavailable")
        }
    }
}
