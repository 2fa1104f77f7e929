package v1
typealias r_2 = androidx.media3.exoplayer.mediacodec.MediaCodecSelector
typealias i_2 = androidx.media3.exoplayer.mediacodec.MediaCodecAdapter.Factory
