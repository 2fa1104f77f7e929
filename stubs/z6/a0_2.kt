// Stands in for Tink's internal ProtoKeySerialization (its fields are private).
package z6

import com.google.protobuf.ByteString

class a0_2(@JvmField val a: String, @JvmField val c: ByteString, @JvmField val d: e7.w0_2, @JvmField val e: e7.s1_2, @JvmField val f: Int?) {
    @JvmField val b: Any? = a
    companion object {
        @JvmStatic fun a(typeUrl: String, value: ByteString, type: e7.w0_2, prefix: e7.s1_2, idRequirement: Int?) = a0_2(typeUrl, value, type, prefix, idRequirement)
    }
}
