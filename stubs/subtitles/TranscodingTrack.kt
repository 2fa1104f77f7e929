// Stands in for media3's package-private SubtitleTranscodingTrackOutput (wraps a track output; ended flag).
package subtitles

import androidx.media3.extractor.TrackOutput

class TranscodingTrack(output: TrackOutput, parserFactory: ParserFactory) : TrackOutput by output {
    @JvmField var ended = false
}
