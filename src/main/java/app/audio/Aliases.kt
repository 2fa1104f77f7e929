package app.audio
internal typealias FrameRateCandidate = app.audio.VideoFrameRateObservation
internal typealias DiscontinuityHandoff = app.audio.DiscontinuityHandoffTask
typealias LiveMediaListener = app.audio.SessionAction
internal typealias LoadErrorPolicy = app.audio.ClientErrorRetryPolicy
typealias SessionPlayerListener = app.audio.PlayerListener
typealias SmbReadState = app.audio.ByteCounter
internal typealias SessionAnalyticsListener = app.audio.PlayerAnalyticsListener
typealias DeferredTrackOutput = app.audio.TrackSelectorWrapper
typealias L4AudioSink = app.audio.CodecInitRetryFactory
