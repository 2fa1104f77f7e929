package app.session

// The launch the Dart side admitted last; stopReceiver drops it.
class ActiveSession(val token: String, val requestToken: String)
