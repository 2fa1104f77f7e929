package app.convert

// Value conversions for the deferred calls in app.dispatch.PendingCall; the FlutterFire-side
// converters are stand-ins in stubs/app/dispatch/ConversionsStandIns.kt.
object Conversions
