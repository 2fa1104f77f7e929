// Stands in for media3 BehindLiveWindowException (library fragment in DiagnosticPlayer's index role).
package app.errors

class LiveWindowException : java.io.IOException()
