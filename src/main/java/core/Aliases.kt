package core
typealias CoreApp = com.google.firebase.FirebaseApp
