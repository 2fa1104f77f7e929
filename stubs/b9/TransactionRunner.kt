// Stand-in for the Firebase Firestore SDK's TransactionRunner as the merged runnable names it (not served).
package b9

class TransactionRunner(@JvmField val asyncQueue: Any?, @JvmField val remoteStore: Any?, @JvmField val updateFunction: Any?)
