// Stands in for Firestore's core.FieldFilter (SDK not served).
package z8

class i_2(@JvmField val field: c9.k_2, @JvmField val operator: h, @JvmField val value: ea.w2_2) {
    companion object { @JvmStatic fun e(field: c9.k_2, operator: h, value: ea.w2_2) = i_2(field, operator, value) }
}
