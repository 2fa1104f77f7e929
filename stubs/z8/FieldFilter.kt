// Stands in for Firestore's core.FieldFilter (SDK not served).
package z8

class FieldFilter(@JvmField val field: c9.FieldPath, @JvmField val operator: Operator, @JvmField val value: ea.Value) {
    companion object { @JvmStatic fun create(field: c9.FieldPath, operator: Operator, value: ea.Value) = FieldFilter(field, operator, value) }
}
