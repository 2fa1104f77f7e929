// Stands in for Firestore's model.DatabaseId (SDK not served).
package c9

class DatabaseId(@JvmField val projectId: String, @JvmField val databaseId: String)
