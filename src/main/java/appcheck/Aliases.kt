package appcheck
typealias AppCheckController = appcheck.AppCheckClient
typealias RefreshTask = app.runner.TaskRunnable
