package subtitles
typealias ParserFactory = androidx.media3.extractor.text.SubtitleParser.Factory
