package app.firebase
typealias FirebaseAppHandle = com.google.firebase.FirebaseApp
typealias WriteTimestamp = com.google.firebase.Timestamp
