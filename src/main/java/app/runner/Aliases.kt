package app.runner
typealias RecordingRules = appcheck.RefreshScheduler
