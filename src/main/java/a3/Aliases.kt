package a3

typealias h = javazoom.jl.decoder.SampleBuffer
typealias e0_2 = androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy.LoadErrorInfo
