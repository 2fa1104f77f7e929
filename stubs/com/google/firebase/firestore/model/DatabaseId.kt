// Stands in for Firestore's model.DatabaseId (SDK not served).
package com.google.firebase.firestore.model

class DatabaseId(@JvmField val projectId: String, @JvmField val databaseId: String)
