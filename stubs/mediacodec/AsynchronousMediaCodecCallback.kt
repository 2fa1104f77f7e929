// Stand-in for media3 AsynchronousMediaCodecCallback's flush bookkeeping (package-private in the served library).
package mediacodec

class AsynchronousMediaCodecCallback {
    @JvmField val lock = Any()
    @JvmField var shutDown = false
    @JvmField var pendingFlushCount = 0L
    @JvmField var internalException: IllegalStateException? = null
    @JvmField var flushed = 0
    fun flushInternal() { flushed++ }
}
