/*
 * Bytes read for one smbmedia source; SmbTransferListener adds to it while it is enabled and still
 * the active counter of the session's TransferMeter.
 */
package app.audio

import java.util.concurrent.atomic.AtomicLong

class ByteCounter(val enabled: Boolean) {
    val bytesRead = AtomicLong()
}
