// Stands in for Firestore's model.Values NaN and null constants (SDK not served).
package com.google.firebase.firestore.model

import com.google.firestore.v1.Value

object Values {
    @JvmField val NAN_VALUE = Value().also { it.type = "doubleValue"; it.value = Double.NaN }
    @JvmField val NULL_VALUE = Value().also { Value.setNullValue(it) }
}
