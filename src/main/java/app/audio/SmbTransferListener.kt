/*
 * Credits bytes read over the smbmedia scheme to the ByteCounter held by tracker, but only while
 * that state is the one the metrics' atomic reference currently points to.
 */
package app.audio

import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

/** Adds transferred smbmedia bytes to the currently active [ByteCounter]. */
class SmbTransferListener(
    private val tracker: Pair<app.meter.TransferMeter, ByteCounter>,
) : TransferListener {
    override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
    }

    override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytesTransferred: Int) {
        val metrics = tracker.first
        val lock = tracker.second
        val scheme = dataSpec.uri.scheme
        // Zero or negative counts, other schemes, and a state whose enabled flag is clear are all
        // ignored.
        if (bytesTransferred <= 0) return
        if (scheme != "smbmedia") return
        if (!lock.enabled) return
        // The reference is compared by identity, so bytes arriving for a state that has been
        // replaced are dropped rather than added to the new one.
        if (metrics.activeCounter.get() !== lock) return
        lock.bytesRead.addAndGet(bytesTransferred.toLong())
    }

    override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
    }

    override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
    }
}
