package parsing
typealias ByteReader = androidx.media3.common.util.ParsableByteArray
typealias TimedPayloadConsumer = androidx.media3.container.ReorderingBufferQueue.OutputConsumer
