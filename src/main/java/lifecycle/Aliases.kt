package lifecycle
typealias ActivityBinding = io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
typealias PlaybackRegistry = app.jobs.RecordingSupport
