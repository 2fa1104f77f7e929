// Stand-in for a trace-label helper and the Firebase Firestore SDK's Transaction (not served).
package z8

import h9.Datastore

object h0_2 { @JvmStatic fun e(label: String) = label }

class Transaction(@JvmField val datastore: Datastore)
