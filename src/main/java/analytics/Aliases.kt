package analytics
typealias AnalyticsListener = androidx.media3.exoplayer.analytics.AnalyticsListener
typealias EventTime = androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime
