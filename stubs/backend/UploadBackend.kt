// Stand-in for datatransport CctTransportBackend internals (read timeout, encoder, HTTP response); package-private in the served library.
package backend

import java.net.URL

class UploadBackend(@JvmField val readTimeoutMs: Int, @JvmField val encoder: Encoder) {
    class Encoder(@JvmField val config: Any?)
}

class UploadResponse(@JvmField val code: Int, @JvmField val redirectUrl: URL?, @JvmField val nextRequestMillis: Long)
