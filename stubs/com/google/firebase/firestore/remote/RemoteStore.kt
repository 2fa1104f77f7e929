// Stand-in for Firebase Firestore SDK remote classes (remote store, datastore) as the merged runnable names them; not served.
package com.google.firebase.firestore.remote

class Datastore

class RemoteStore(@JvmField val datastore: Datastore)
