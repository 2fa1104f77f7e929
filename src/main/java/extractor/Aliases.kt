package extractor
typealias OutputTarget = androidx.media3.extractor.ExtractorOutput
typealias StreamIndex = androidx.media3.extractor.SeekMap
typealias TrackTarget = androidx.media3.extractor.TrackOutput
