// Stands in for kotlinx.serialization's SerializationStrategy as the merged encoder calls it.
package serializers

import kotlinx.serialization.descriptors.SerialDescriptor

interface ValueSerializer {
    fun descriptor(): SerialDescriptor

    fun serialize(encoder: Any, value: Any?)
}
