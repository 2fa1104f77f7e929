// Stands in for Firestore's com.google.firestore.v1.MapValue builder (SDK not served).
package com.google.firestore.v1

class MapValue {
    @JvmField val fields = LinkedHashMap<String, Value>()
    fun putFields(value: Value, key: String) { fields[key] = value }
    companion object { @JvmStatic fun newBuilder() = MapValue() }
}
