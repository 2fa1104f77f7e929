package app.audio

import android.util.Log
import app.playback.DispatchRunnable

/** Buffer ran dry at [positionMs] at realtime [startedAtMs]. */
data class PendingStall(val positionMs: Long, val startedAtMs: Long)

/** A jump of [gapMs] in the live timeline; [shouldRecover] when it recurs. */
data class TimelineGap(val gapMs: Long, val shouldRecover: Boolean)

enum class PermanentStatusDecision { REPREPARE_CURRENT_PLAYER, ROTATE_URL_FORM }

/** Media item index and period uid an analytics event belongs to. */
data class PeriodKey(val periodIndex: Int, val periodUid: Any?)

/** Episode state: [counted] marks the episode as counted/blocked, [start] its start, [times] the times counted. */
class EpisodeTracker {
    @Volatile var counted: Boolean = false
    @Volatile var start: Any? = null
    val times = ArrayDeque<Long>()

    fun reset() {
        counted = false
        start = null
        times.clear()
    }
}

/** Permanent-HTTP episode: [firstPermanentStatusAt] when the first permanent status came, [healthySince] start of healthy playback since. */
class SourceEpisodeState {
    var firstPermanentStatusAt: Long? = null
    var healthySince: Long? = null
}

class RebufferTracker {
    var startedAt: Long? = null
    var lastGrowthAt: Long = 0L
    var peakBufferedMs: Long = 0L
    var extended: Boolean = false

    fun reset() {
        startedAt = null
        lastGrowthAt = 0L
        peakBufferedMs = 0L
        extended = false
    }
}

/** Closed until the first frame of a source renders; [suspended] (the handoff task's latch) once the source is handed off. */
class RenderGate {
    var closed: Boolean = true
    var suspended: Boolean = false
}

class FrameCounter {
    private var count = 0

    fun renderedCount(): Int = count

    fun onFrame() {
        count++
    }

    fun reset() {
        count = 0
    }
}

/** Arbitrates frame-rate candidates from several sources by priority; [generation] changes with each source. */
internal class FrameRateArbiter {
    var acceptedPriority: Int = 0
    var lastFrameRate: Double? = null
    var generation: Long = 0L

    fun observeCandidate(frameRate: Double?, source: String, sourcePriority: Int): VideoFrameRateObservation? {
        if (frameRate == null || !frameRate.isFinite() || frameRate <= 0.0) return null
        return VideoFrameRateObservation(frameRate, source, sourcePriority, generation)
    }

    fun reset() {
        acceptedPriority = 0
        lastFrameRate = null
        generation++
    }
}

internal class FrameRateUpdateTask(
    private val session: LiveSession,
    private val generation: Long,
    private val rate: Double,
    private val source: String,
) : Runnable {
    override fun run() {
        if (synchronized(session.frameRateArbiter) { generation != session.frameRateArbiter.generation }) return
        session.smoothedFrameRate = rate
        session.logInfo("videoFrameRate fps=$rate source=$source")
        session.publishState()
    }
}

/** The 350 ms live watchdog of one session (DispatchRunnable kind 12). */
class LiveWatchdog(session: LiveSession) {
    private val session = session
    private val tick = DispatchRunnable(session, 12)

    fun start() {
        session.mainHandler.removeCallbacks(tick)
        session.mainHandler.postDelayed(tick, 350L)
    }

    fun cancel() {
        session.mainHandler.removeCallbacks(tick)
    }

    fun noteNonLoadingState() {
        session.bufferingSince = null
    }
}

object DebugLogging {
    @JvmStatic
    fun isEnabled(): Boolean = Log.isLoggable("StreamAppLive", Log.DEBUG)
}
