/*
 * Accumulates the number of network bytes received and the elapsed-realtime time of the latest
 * arrival. Only the transfer-progress callback d does any work; the other callbacks are empty.
 */
package app.audio

import android.os.SystemClock
import j1.c_2
import j1.k_2
import j1.y
import java.util.concurrent.atomic.AtomicLong

/** Counts bytes received over the network and when the last ones arrived. */
class TransferStats(
    private val minBytes: Int,
    private val maxBytes: Int,
) : y {
    val bytesTransferred = AtomicLong(0L)
    /**
     * Long.MIN_VALUE means no network bytes have arrived yet.
     */
    val lastActivityMs = AtomicLong(Long.MIN_VALUE)
    var firstSeenMs: Long = 0L
    var lastSeenMs: Long = 0L
    var resetMs: Long = 0L
    var errorCode: Int? = null

    override fun a(source: c_2, dataSpec: k_2, isNetwork: Boolean) {
    }

    override fun d(source: c_2, dataSpec: k_2, isNetwork: Boolean, bytesTransferred: Int) {
        // Cache or local reads (isNetwork false) and empty or negative counts leave both counters
        // untouched.
        if (!isNetwork || bytesTransferred <= 0) return
        val byteCount = bytesTransferred.toLong()
        val nowMs = SystemClock.elapsedRealtime()
        if (byteCount > 0L) {
            this.bytesTransferred.addAndGet(byteCount)
            lastActivityMs.set(nowMs)
        }
    }

    override fun b(source: c_2, dataSpec: k_2) {
    }

    override fun c(source: c_2, dataSpec: k_2, isNetwork: Boolean) {
    }
}
