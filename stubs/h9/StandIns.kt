// Stand-in for Firebase Firestore SDK remote classes (remote store, datastore) as the merged runnable names them; not served.
package h9

class k_2

class x_2(@JvmField val f: k_2)
