// Stands in for gRPC-core's ManagedChannelImpl inner holder that reaches the channel.
package refs

class ChannelHandle {
    @JvmField var channel: Any? = null
}
