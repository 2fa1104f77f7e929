package descriptors
typealias Descriptor = kotlinx.serialization.descriptors.SerialDescriptor
