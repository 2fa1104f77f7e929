// Stands in for protobuf's Timestamp as set through its private setters and builder internals.
package com.google.protobuf

class ProtoTimestamp {
    @JvmField var seconds = 0L
    @JvmField var nanos = 0

    class Builder(@JvmField val instance: ProtoTimestamp) {
        fun setSeconds(seconds: Long) { instance.seconds = seconds }
        fun copyOnWrite() {}
        fun build(): ProtoTimestamp = instance
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder(ProtoTimestamp())
        @JvmStatic fun setNanos(target: ProtoTimestamp, nanos: Int) { target.nanos = nanos }
    }
}
