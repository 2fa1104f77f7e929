// Stand-in for a trace-label helper and the Firebase Firestore SDK's Transaction (not served).
package z8

import h9.k_2

object h0_2 { @JvmStatic fun e(label: String) = label }

class i0_2(@JvmField val datastore: k_2)
