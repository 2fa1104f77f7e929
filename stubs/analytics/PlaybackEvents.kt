// Stand-in for an unidentified media3 single-value listener event (listener and event-source types) that the merged dispatcher forwards.
package analytics

import playback.PlaybackParams
import stats.DecoderStats

class EventSource

interface PlaybackListener {
    fun onParametersChanged(params: PlaybackParams)
    fun onDecoderStatsChanged(stats: DecoderStats)
}
