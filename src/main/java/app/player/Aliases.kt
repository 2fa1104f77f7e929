package app.player
typealias DecoderStats = androidx.media3.exoplayer.DecoderReuseEvaluation
typealias PlayerCore = androidx.media3.common.Player
