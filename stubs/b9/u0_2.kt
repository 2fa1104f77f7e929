// Stand-in for the Firebase Firestore SDK's TransactionRunner as the merged runnable names it (not served).
package b9

class u0_2(@JvmField val a: Any?, @JvmField val d: Any?, @JvmField val e: Any?)
