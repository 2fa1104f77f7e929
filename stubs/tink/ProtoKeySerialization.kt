// Stands in for Tink's internal ProtoKeySerialization (its fields are private).
package tink

import com.google.crypto.tink.proto.KeyData.KeyMaterialType
import com.google.crypto.tink.proto.OutputPrefixType
import com.google.protobuf.ByteString

class ProtoKeySerialization(@JvmField val typeUrl: String, @JvmField val value: ByteString, @JvmField val keyMaterialType: KeyMaterialType, @JvmField val outputPrefixType: OutputPrefixType, @JvmField val idRequirement: Int?) {
    @JvmField val objectIdentifier: Any? = typeUrl
    companion object {
        /**
         * This stub accepts any idRequirement, unlike Tink, which throws unless only RAW keys lack
         * one.
         */
        @JvmStatic fun create(typeUrl: String, value: ByteString, type: KeyMaterialType, prefix: OutputPrefixType, idRequirement: Int?) = ProtoKeySerialization(typeUrl, value, type, prefix, idRequirement)
    }
}
