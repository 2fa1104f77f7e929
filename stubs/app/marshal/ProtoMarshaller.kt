// Stand-in for grpc-protobuf-lite's ProtoLiteUtils marshaller (not on the classpath), working on protobuf-lite messages.
package app.marshal

import com.google.protobuf.MessageLite
import io.grpc.MethodDescriptor
import java.io.InputStream

class ProtoMarshaller(@JvmField val defaultInstance: Any?) : MethodDescriptor.Marshaller<Any?> {
    override fun stream(value: Any?): InputStream = (value as MessageLite).toByteString().newInput()
    override fun parse(stream: InputStream): Any? = (defaultInstance as MessageLite).parserForType.parseFrom(stream)
}
