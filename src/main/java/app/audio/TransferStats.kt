/*
 * Accumulates the number of network bytes received and the elapsed-realtime time of the latest
 * arrival. Only the transfer-progress callback d does any work; the other callbacks are empty.
 */
package app.audio

import android.os.SystemClock
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import java.util.concurrent.atomic.AtomicLong

/** Counts bytes received over the network and when the last ones arrived. */
class TransferStats(
    val targetBytes: Int,
    val backBufferMs: Int,
) : TransferListener {
    val bytesTotal = AtomicLong(0L)
    /**
     * Long.MIN_VALUE means no network bytes have arrived yet.
     */
    val lastNonzeroAt = AtomicLong(Long.MIN_VALUE)
    var lastSampleAt: Long = 0L
    var lastBytes: Long = 0L
    var epochStartedAt: Long = 0L
    var epoch: Int? = null

    override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
    }

    override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytesTransferred: Int) {
        // Cache or local reads (isNetwork false) and empty or negative counts leave both counters
        // untouched.
        if (!isNetwork || bytesTransferred <= 0) return
        val byteCount = bytesTransferred.toLong()
        val nowMs = SystemClock.elapsedRealtime()
        if (byteCount > 0L) {
            bytesTotal.addAndGet(byteCount)
            lastNonzeroAt.set(nowMs)
        }
    }

    override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
    }

    override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
    }
}
