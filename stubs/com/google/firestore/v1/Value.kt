// Stands in for Firestore's com.google.firestore.v1.Value and its Builder (SDK not served), set through its static setters as the serializer does.
package com.google.firestore.v1

import com.google.protobuf.ByteString
import com.google.type.LatLng

/**
 * Keeps each case as a type name and payload; copyOnWrite is empty, so later setters alter values
 * already built, unlike protobuf.
 */
class Value {
    @JvmField var type: String? = null
    @JvmField var value: Any? = null

    class Builder(@JvmField val instance: Value) {
        fun copyOnWrite() {}
        fun build(): Value = instance
        fun setIntegerValue(value: Long) { instance.type = "integerValue"; instance.value = value }
        fun setDoubleValue(value: Double) { instance.type = "doubleValue"; instance.value = value }
        fun setStringValue(value: String) { instance.type = "stringValue"; instance.value = value }
        fun setReferenceValue(value: String) { instance.type = "referenceValue"; instance.value = value }
        fun setArrayValue(value: ArrayValue) { instance.type = "arrayValue"; instance.value = value.values }
        fun setMapValue(value: MapValue) { instance.type = "mapValue"; instance.value = value.fields }
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder(Value())
        @JvmStatic fun setNullValue(target: Value) { target.type = "nullValue"; target.value = null }
        @JvmStatic fun setBooleanValue(target: Value, value: Boolean) { target.type = "booleanValue"; target.value = value }
        @JvmStatic fun setTimestampValue(target: Value, value: com.google.protobuf.ProtoTimestamp) { target.type = "timestampValue"; target.value = value }
        @JvmStatic fun setBytesValue(target: Value, value: ByteString) { target.type = "bytesValue"; target.value = value }
        @JvmStatic fun setGeoPointValue(target: Value, value: LatLng) { target.type = "geoPointValue"; target.value = value }
    }
}
