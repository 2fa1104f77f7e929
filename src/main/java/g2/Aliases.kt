package g2

typealias y = androidx.media3.extractor.MpegAudioUtil.Header
typealias n_2 = androidx.media3.extractor.Extractor
typealias p_2 = androidx.media3.extractor.ExtractorOutput
typealias i0_2 = androidx.media3.extractor.TrackOutput
typealias o_2 = androidx.media3.extractor.ExtractorInput
typealias u_2 = androidx.media3.extractor.ForwardingTrackOutput
typealias h0_2 = androidx.media3.extractor.TrackOutput.CryptoData
typealias l_2 = androidx.media3.extractor.DefaultExtractorsFactory
