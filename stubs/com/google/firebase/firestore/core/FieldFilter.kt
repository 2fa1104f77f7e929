// Stands in for Firestore's core.FieldFilter and its Operator (SDK not served).
package com.google.firebase.firestore.core

import com.google.firebase.firestore.model.FieldPath
import com.google.firestore.v1.Value

/**
 * create returns this class; the SDK picks operator-specific subclasses.
 */
class FieldFilter(@JvmField val field: FieldPath, @JvmField val operator: Operator, @JvmField val value: Value) {
    enum class Operator { LESS_THAN, LESS_THAN_OR_EQUAL, EQUAL, NOT_EQUAL, GREATER_THAN, GREATER_THAN_OR_EQUAL, ARRAY_CONTAINS, ARRAY_CONTAINS_ANY, IN, NOT_IN }

    companion object { @JvmStatic fun create(field: FieldPath, operator: Operator, value: Value) = FieldFilter(field, operator, value) }
}
