package mediacodec
typealias MediaCodecAdapter = androidx.media3.exoplayer.mediacodec.MediaCodecAdapter
