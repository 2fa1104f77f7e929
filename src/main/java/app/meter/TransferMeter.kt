/*
 * Shared by every player of a VodSession: holds the ByteCounter of the current player, so byte
 * reports of a replaced player are not credited to the new one.
 */
package app.meter

import java.util.concurrent.atomic.AtomicReference

class TransferMeter(val id: Int) {
    val activeCounter = AtomicReference<Any?>()
}
