// Stands in for kotlinx.serialization-json's internal WriteMode, switchMode/namingStrategy and string escape tables.
package jsonstructure

import kotlinx.serialization.descriptors.PolymorphicKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.json.Json

enum class StructureMode(@JvmField val begin: Char, @JvmField val end: Char) {
    OBJ('{', '}'), LIST('[', ']'), MAP('{', '}'), POLY_OBJ('[', ']')
}

object StructureModes {
    fun switchMode(descriptor: SerialDescriptor, json: Json): StructureMode = when (descriptor.kind) {
        is PolymorphicKind -> StructureMode.POLY_OBJ
        StructureKind.LIST -> StructureMode.LIST
        // Every map gets MAP here, while kotlinx gives LIST for keys that are not primitive or
        // enum when structured map keys are allowed, and throws otherwise.
        StructureKind.MAP -> StructureMode.MAP
        else -> StructureMode.OBJ
    }

    fun namingStrategy(descriptor: SerialDescriptor, json: Json) = json.configuration.namingStrategy
}

object JsonEscapes {
    @JvmField val replacements = arrayOfNulls<String>(93)
    @JvmField val markers = ByteArray(93)

    init {
        for (c in 0 until 32) {
            markers[c] = 1
            replacements[c] = "\\u%04x".format(c)
        }
        for ((c, e) in listOf('"' to '"', '\\' to '\\', '\b' to 'b', '\t' to 't', '\n' to 'n', '\u000c' to 'f', '\r' to 'r')) {
            markers[c.code] = e.code.toByte()
            replacements[c.code] = "\\$e"
        }
    }
}
