package decoder
typealias DecoderException = androidx.media3.decoder.DecoderException
typealias DrmSession = androidx.media3.decoder.CryptoConfig
typealias MediaCodecDecoder = app.audio.Mp2AudioDecoder
