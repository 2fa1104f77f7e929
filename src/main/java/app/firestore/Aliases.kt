package app.firestore
typealias TaskCallable = java.util.concurrent.Callable<*>
