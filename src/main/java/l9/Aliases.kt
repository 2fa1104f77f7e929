package l9
typealias e_2 = androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
