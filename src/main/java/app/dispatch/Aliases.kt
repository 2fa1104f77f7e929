package app.dispatch
typealias ActivityCallback = app.dispatch2.ActionDispatcher
