/*
 * Runs one of two actions on the VodPlayerManager, chosen by kind. Kind 0 stops every session that
 * has an HTTP source and returns Unit; any other kind returns whether owner.eventSink is set.
 */
package app.audio

import android.os.SystemClock

class PlaybackAction(
    val owner: VodPlayerManager,
    val kind: Int,
) : () -> Any {
    override fun invoke(): Any =
        when (kind) {
            0 -> {
                // Stops every session that has an HTTP source.
                for (session in owner.players.values.toList()) {
                    if (!session.hasHttpSource()) continue
                    session.trustedSource = true
                    session.sourceUrl = null
                    session.logInfo("stop")
                    // The position is saved before stopForReplacement, so it reflects where
                    // playback was at the moment of the stop.
                    session.lastResolvedPositionMs = session.positionTracker.estimateAt(SystemClock.elapsedRealtime())
                    session.userPaused = true
                    session.stopForReplacement("stop")
                    session.pushState()
                }
                Unit
            }
            else -> owner.eventSink != null
        }
}
