package startup
typealias Initializer = com.google.firebase.FirebaseApp
