package app.convert

import app.smb.NetworkMediaException

// Value conversions for the deferred calls in app.dispatch.PendingCall; the FlutterFire-side
// converters are stand-ins in stubs/app/dispatch/ConversionsStandIns.kt.
object Conversions {
    /** (code, message, details) of a failed network-media call: the NetworkMediaException code, else unavailable. */
    fun toErrorPayload(error: Throwable): Triple<String, String?, Any?> =
        Triple((error as? NetworkMediaException)?.code ?: "unavailable", error.message ?: error.javaClass.simpleName, null)
}
