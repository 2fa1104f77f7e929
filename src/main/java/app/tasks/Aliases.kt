package app.tasks
typealias MainThreadTask = app.playback.DispatchRunnable
