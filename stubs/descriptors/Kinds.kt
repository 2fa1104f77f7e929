// Stands in for kotlinx.serialization's StructureKind objects as the encoder names them.
package descriptors

import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.StructureKind

object Kinds {
    @JvmField val CLASS: SerialKind = StructureKind.CLASS
    @JvmField val OBJECT: SerialKind = StructureKind.OBJECT
}
