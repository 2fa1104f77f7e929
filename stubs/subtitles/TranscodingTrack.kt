// Stands in for media3's package-private SubtitleTranscodingTrackOutput (wraps a track output; ended flag).
package subtitles

import androidx.media3.extractor.TrackOutput
import androidx.media3.extractor.text.SubtitleParser

class TranscodingTrack(output: TrackOutput, parserFactory: SubtitleParser.Factory) : TrackOutput by output {
    @JvmField var ended = false
}
