package storage
typealias StorageController = app.jobs.RecordingJobs
