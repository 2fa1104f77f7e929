// Stand-in for the Firebase Firestore SDK's TransactionRunner as the merged runnable names it (not served).
package com.google.firebase.firestore.core

class TransactionRunner(@JvmField val asyncQueue: Any?, @JvmField val remoteStore: Any?, @JvmField val updateFunction: Any?)
