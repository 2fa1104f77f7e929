/*
 * Bytes read for one smbmedia source; SmbTransferListener adds to it while it is enabled and still
 * the active counter of the session's TransferMeter.
 */
package app.audio

import java.util.concurrent.atomic.AtomicLong

class ByteCounter(val enabled: Boolean) {
    val bytesRead = AtomicLong()

    // Names SmbTransferListener reads them by.
    val a: Boolean get() = enabled
    val b: AtomicLong get() = bytesRead
}
