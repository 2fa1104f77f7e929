/*
 * Stops the current source once after a material audio discontinuity, but only if the session the
 * task was scheduled for is still current and positioned on the same period.
 */
package app.audio

import androidx.media3.common.Timeline
import androidx.media3.exoplayer.ExoPlayer

internal class DiscontinuityHandoffTask(
    private val host: LiveSession,
    private val sessionId: Int,
    private val player: ExoPlayer,
    private val mediaId: String?,
    private val periodKey: PeriodKey,
    private val streamIndex: Int,
    private val gapMs: Long,
) : Runnable {
    override fun run() {
        // A task that outlives a source change, player swap or URL change does nothing.
        if (host.sourceEpoch != sessionId || host.player !== player || host.currentUrl != mediaId) return

        val timeline = host.player.currentTimeline
        val periodIndex = host.player.getCurrentPeriodIndex()
        val activePeriod = host.player.getCurrentMediaItemIndex()
        if (!timeline.isEmpty() &&
            periodIndex != -1 &&
            activePeriod == periodKey.periodIndex &&
            timeline.getPeriod(periodIndex, Timeline.Period(), true).uid == periodKey.periodUid &&
            host.sessionGeneration == streamIndex &&
            host.isTsStallRecoverable()
        ) {
            val gate = host.renderGate
            // Testing and setting suspended under the gate's lock lets only the first task reaching here
            // call terminalStop; later tasks return.
            synchronized(gate) {
                if (gate.suspended) return
                gate.suspended = true
            }
            host.logInfo("material audio discontinuity gapMs=$gapMs; handing off alternate source")
            host.terminalStop("material-audio-discontinuity", "SOURCE_DELIVERY_EXHAUSTED")
        }
    }
}
