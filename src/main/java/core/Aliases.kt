package core
typealias CoreApp = com.google.firebase.FirebaseApp
typealias AppHandle = com.google.firebase.FirebaseApp
