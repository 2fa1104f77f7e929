// Stands in for Firestore's com.google.firestore.v1.Value (SDK not served), set through its static setters as the serializer does.
package ea

import com.google.protobuf.ByteString

class w2_2 {
    @JvmField var type: String? = null
    @JvmField var value: Any? = null
    companion object {
        @JvmStatic fun c0() = v2_2(w2_2())
        @JvmStatic fun A(target: w2_2) { target.type = "nullValue"; target.value = null }
        @JvmStatic fun E(target: w2_2, value: Boolean) { target.type = "booleanValue"; target.value = value }
        @JvmStatic fun t(target: w2_2, value: com.google.protobuf.b2_2) { target.type = "timestampValue"; target.value = value }
        @JvmStatic fun v(target: w2_2, value: ByteString) { target.type = "bytesValue"; target.value = value }
        @JvmStatic fun x(target: w2_2, value: ia.b_2) { target.type = "geoPointValue"; target.value = value }
    }
}
