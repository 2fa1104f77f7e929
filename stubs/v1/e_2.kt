// Stand-in for media3 AsynchronousMediaCodecCallback's flush bookkeeping (package-private in the served library).
package v1

class e_2 {
    @JvmField val a = Any()
    @JvmField var m = false
    @JvmField var l = 0L
    @JvmField var n: IllegalStateException? = null
    @JvmField var flushed = 0
    fun a() { flushed++ }
}
