package n1
typealias r_2 = androidx.media3.exoplayer.analytics.PlayerId
typealias c_2 = androidx.media3.exoplayer.analytics.AnalyticsListener
typealias a_2 = androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime
