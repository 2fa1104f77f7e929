// Stands in for Firestore's model.Values NaN and null constants (SDK not served).
package c9

import ea.Value

object Values {
    @JvmField val NAN_VALUE = Value().also { it.type = "doubleValue"; it.value = Double.NaN }
    @JvmField val NULL_VALUE = Value().also { Value.setNullValue(it) }
}
