package app.jobs
typealias RecordingObserver = RecordingSupport
