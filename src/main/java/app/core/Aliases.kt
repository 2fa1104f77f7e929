package app.core
typealias PlayerTag = androidx.media3.exoplayer.analytics.PlayerId
