package captions
typealias CaptionReader = androidx.media3.extractor.CeaUtil
