// Stands in for protobuf's Timestamp as set through its private setters and builder internals.
package com.google.protobuf

class b2_2 {
    @JvmField var seconds = 0L
    @JvmField var nanos = 0

    class Builder(@JvmField val b: b2_2) {
        fun f(seconds: Long) { b.seconds = seconds }
        fun d() {}
        fun b(): b2_2 = b
    }

    companion object {
        @JvmStatic fun y() = Builder(b2_2())
        @JvmStatic fun u(target: b2_2, nanos: Int) { target.nanos = nanos }
    }
}
