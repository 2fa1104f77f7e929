// Stands in for kotlinx.serialization-json's internal Composer (compact output).
package jsoncompose

import jsonwriter.JsonCharWriter

class JsonComposer(@JvmField val writer: JsonCharWriter) {
    @JvmField var writingFirst = true

    fun print(char: Char) { writer.write(char.toString()) }

    fun nextItem() { writingFirst = false }

    fun space() {}
}
