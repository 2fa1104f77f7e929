package n1
typealias r_2 = androidx.media3.exoplayer.analytics.PlayerId
