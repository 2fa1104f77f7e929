// Stands in for Firebase Firestore's model DatabaseId (Firestore is not served).
package store

class DatabaseId
