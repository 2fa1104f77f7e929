// Stands in for Firestore's model.DatabaseId (SDK not served).
package c9

class f_2(@JvmField val a: String, @JvmField val b: String)
