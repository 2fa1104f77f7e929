package mediacodec
typealias MediaCodecAdapter = androidx.media3.exoplayer.mediacodec.MediaCodecAdapter
typealias CodecInfo = androidx.media3.exoplayer.mediacodec.MediaCodecInfo
