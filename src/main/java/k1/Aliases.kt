package k1
typealias k_2<I, O, E> = androidx.media3.decoder.SimpleDecoder<I, O, E>
typealias g_2 = androidx.media3.decoder.DecoderInputBuffer
typealias i_2 = androidx.media3.decoder.SimpleDecoderOutputBuffer
typealias e_2 = androidx.media3.decoder.DecoderException
