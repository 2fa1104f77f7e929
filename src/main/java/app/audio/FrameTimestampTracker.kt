/*
 * Position anchor of a VodSession: the last resolved position, the realtime it was anchored at and
 * the last realtime the video presentation time advanced. Callers hold its monitor.
 */
package app.audio

class FrameTimestampTracker {
    var anchorPositionMs = 0L
    var lastPositionMs = 0L
    var anchorRealtimeMs = 0L
    var durationMs = 0L
    var running = false
    var extrapolating = false
    var lastProgressPositionMs: Long? = null
    var lastProgressRealtimeMs: Long? = null
    var lastPresentationUs: Long? = null

    /** Keeps a position within 0 and the known duration (no upper bound while it is unknown). */
    fun clamp(positionMs: Long): Long {
        val floor = if (positionMs < 0L) 0L else positionMs
        return if (durationMs > 0L && floor > durationMs) durationMs else floor
    }

    /** The anchored position advanced by the realtime passed since the anchor while extrapolating. */
    fun estimateAt(nowMs: Long): Long {
        if (!running || !extrapolating) return lastPositionMs
        val elapsed = nowMs - anchorRealtimeMs
        val position = clamp(anchorPositionMs + (if (elapsed > 0L) elapsed else 0L))
        lastPositionMs = position
        return position
    }

    /** Stops extrapolating at the given realtime, keeping the position reached by then. */
    fun settleAt(realtimeMs: Long) {
        if (running) {
            lastPositionMs = estimateAt(realtimeMs)
        }
        running = false
        extrapolating = false
        anchorPositionMs = lastPositionMs
        anchorRealtimeMs = realtimeMs
    }
}
