// Stands in for the Firebase Firestore SDK's Transaction (not served).
package com.google.firebase.firestore.core

import com.google.firebase.firestore.remote.Datastore

class Transaction(@JvmField val datastore: Datastore)
