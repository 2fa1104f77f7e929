// Stands in for Firestore's model.Values NaN and null constants (SDK not served).
package c9

import ea.w2_2

object t_2 {
    @JvmField val b = w2_2().also { it.type = "doubleValue"; it.value = Double.NaN }
    @JvmField val c = w2_2().also { w2_2.A(it) }
}
