package app.mediasource
typealias PeriodId = androidx.media3.exoplayer.source.MediaSource.MediaPeriodId
