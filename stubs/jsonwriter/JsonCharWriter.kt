// Stands in for kotlinx.serialization-json's internal JsonToStringWriter (char buffer and size).
package jsonwriter

class JsonCharWriter {
    @JvmField var buffer = CharArray(128)
    @JvmField var size = 0

    fun ensureCapacity(oldSize: Int, additional: Int) {
        if (oldSize + additional > buffer.size) buffer = buffer.copyOf(maxOf(oldSize + additional, oldSize * 2))
    }

    fun write(text: String) {
        ensureCapacity(size, text.length)
        text.toCharArray(buffer, size, 0, text.length)
        size += text.length
    }
}
