// Stands in for Firestore's com.google.firestore.v1.ArrayValue builder (SDK not served).
package com.google.firestore.v1

class ArrayValue {
    @JvmField val values = ArrayList<Value>()
    fun addValues(value: Value) { values.add(value) }
    companion object { @JvmStatic fun newBuilder() = ArrayValue() }
}
