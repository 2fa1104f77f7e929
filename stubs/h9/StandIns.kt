// Stand-in for Firebase Firestore SDK remote classes (remote store, datastore) as the merged runnable names them; not served.
package h9

class Datastore

class RemoteStore(@JvmField val datastore: Datastore)
