package md
typealias k_2 = app.dispatch2.ActionDispatcher
