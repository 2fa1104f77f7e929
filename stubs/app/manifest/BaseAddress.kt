// Stands in for media3-exoplayer-dash BaseUrl (library fragment in DiagnosticPlayer's index role).
package app.manifest

class BaseAddress(val url: String)
