// Stand-in for firebase-encoders-json internals (encoder builder settings and value writer); package-private in the served library.
package json

import android.util.JsonWriter
import java.io.Writer

class JsonEncoderConfig(@JvmField val objectEncoders: Map<Class<*>, Any?>, @JvmField val valueEncoders: Map<Class<*>, Any?>, @JvmField val fallbackEncoder: Any?, @JvmField val ignoreNulls: Boolean)

class JsonValueWriter(writer: Writer, @JvmField val objectEncoders: Map<Class<*>, Any?>, @JvmField val valueEncoders: Map<Class<*>, Any?>, @JvmField val fallbackEncoder: Any?, @JvmField val ignoreNulls: Boolean) {
    @JvmField val jsonWriter = JsonWriter(writer)
    fun write(value: Any?): JsonValueWriter { jsonWriter.value(value?.toString()); return this }
    fun finish() = jsonWriter.flush()
}
