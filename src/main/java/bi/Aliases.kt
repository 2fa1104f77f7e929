package bi
typealias a_2 = androidx.media3.exoplayer.video.MediaCodecVideoRenderer.CodecMaxValues
