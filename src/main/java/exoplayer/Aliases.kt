package exoplayer
typealias DecoderReuseEvaluation = androidx.media3.exoplayer.DecoderReuseEvaluation
typealias Player = androidx.media3.common.Player
