package g2

typealias i0_2 = androidx.media3.extractor.TrackOutput
