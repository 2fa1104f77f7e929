package androidx.media3.decoder.ffmpeg
typealias b_2 = androidx.media3.decoder.ffmpeg.ExperimentalFfmpegVideoRenderer
