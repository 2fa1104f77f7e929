/*
 * Credits bytes read over the smbmedia scheme to the SmbReadState held by tracker, but only while
 * that state is the one the metrics' atomic reference currently points to.
 */
package app.audio

import j1.c_2
import j1.k_2
import j1.y
import java.util.concurrent.atomic.AtomicReference

/** Adds transferred smbmedia bytes to the currently active [SmbReadState]. */
class SmbTransferListener(
    private val tracker: Pair<app.meter.TransferMeter, SmbReadState>,
) : y {
    override fun onTransferInitializing(source: c_2, dataSpec: k_2, isNetwork: Boolean) {
    }

    override fun onBytesTransferred(source: c_2, dataSpec: k_2, isNetwork: Boolean, bytesTransferred: Int) {
        val metrics = tracker.first as a2.e_2
        val lock = tracker.second as SmbReadState
        val scheme = dataSpec.uri.scheme
        // Zero or negative counts, other schemes, and a state whose flag a is clear are all
        // ignored.
        if (bytesTransferred <= 0) return
        if (scheme != "smbmedia") return
        if (!lock.a) return
        // The reference is compared by identity, so bytes arriving for a state that has been
        // replaced are dropped rather than added to the new one.
        if ((metrics.b as AtomicReference<*>).get() !== lock) return
        lock.b.addAndGet(bytesTransferred.toLong())
    }

    override fun onTransferEnd(source: c_2, dataSpec: k_2, isNetwork: Boolean) {
    }

    override fun onTransferStart(source: c_2, dataSpec: k_2, isNetwork: Boolean) {
    }
}
