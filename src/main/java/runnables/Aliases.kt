package runnables
typealias CallRunnable = app.dispatch.PendingCall
