/*
 * Wraps an audio output so that every write and position query is also counted in a shared
 * AudioSinkStats, and separately maps segment positions across stream variants. In the sink role,
 * DiagnosticPlayerFactory builds each instance with a session id. write and getPositionUs
 * forward to the wrapped AudioOutput, then update the stats under its lock, but only if the stats
 * generation is unchanged and that id is still the active one; release clears the id. In the index
 * role, withVariant derives a new shift, and the position lookups subtract that shift before
 * asking the TimelineIndex.
 */
package app.audio

import android.media.AudioDeviceInfo
import android.media.AudioTimestamp
import android.media.AudioTrack
import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.PlaybackParameters
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.audio.AudioOutput
import androidx.media3.exoplayer.audio.AudioTrackAudioOutput
import app.chunks.ChunkReader
import app.errors.LiveWindowException
import app.index.TimelineIndex
import app.manifest.BaseAddress
import app.manifest.StreamVariant
import java.nio.ByteBuffer

/**
 * Wraps an audio output and reports its writes, position and track state to [AudioSinkStats].
 * The same class also holds a stream variant with its timeline index; then [token] is the period
 * duration, [mark] the index shift, [inner] the chunk reader and [extra] the base address.
 */
class DiagnosticPlayer : AudioOutput {
    val token: Long
    val source: Any?
    val extra: Any?
    var mark: Long
    val inner: Any?
    val state: Any?

    constructor(player: AudioOutput, diagnostics: AudioSinkStats, sessionId: Long) {
        // Sink role: extra is the AudioTrack only when player is an AudioTrackAudioOutput, else null, which
        // makes reportAudioTimestamp return at once. state is one AudioTimestamp reused by every
        // report, and mark starts at Long.MIN_VALUE so the first report is never throttled.
        this.inner = player
        this.source = diagnostics
        this.token = sessionId
        this.extra = (player as? AudioTrackAudioOutput)?.audioTrack
        this.state = AudioTimestamp()
        this.mark = Long.MIN_VALUE
    }

    /**
     * Index role: every value is stored as given; withVariant calls this with the shift it
     * computed.
     */
    constructor(
        token: Long,
        source: StreamVariant,
        extra: BaseAddress?,
        inner: ChunkReader?,
        mark: Long,
        state: TimelineIndex?,
    ) {
        this.token = token
        this.source = source
        this.extra = extra
        this.mark = mark
        this.inner = inner
        this.state = state
    }

    /**
     * Like every pass-through method here, this casts inner to AudioOutput, so it may only be called on
     * an instance built by the sink-role constructor.
     */
    override fun setPlaybackParameters(format: PlaybackParameters) {
        return (inner as AudioOutput).setPlaybackParameters(format)
    }

    override fun play() {
        return (inner as AudioOutput).play()
    }

    override fun pause() {
        return (inner as AudioOutput).pause()
    }

    override fun getPlaybackParameters(): PlaybackParameters {
        return (inner as AudioOutput).getPlaybackParameters()
    }

    override fun getPositionUs(): Long {
        // The generation is read before the wrapped call, so if the stats are reset while that
        // call runs, the stale position is not stored.
        val generation = (source as AudioSinkStats).currentGeneration()
        val position = (inner as AudioOutput).getPositionUs()
        val stats = source as AudioSinkStats
        val sessionId = token
        synchronized(stats) {
            if (stats.generation == generation) {
                val active = stats.outputActiveGeneration
                if (active != null && active == sessionId) {
                    // A negative position is stored as null rather than as a number.
                    stats.outputPositionUs = if (position < 0L) null else position
                }
            }
        }
        reportAudioTimestamp(generation)
        return position
    }

    override fun setPlayerId(tag: PlayerId) {
        return (inner as AudioOutput).setPlayerId(tag)
    }

    override fun flush() {
        return (inner as AudioOutput).flush()
    }

    override fun setOffloadDelayPadding(delayInFrames: Int, paddingInFrames: Int) {
        return (inner as AudioOutput).setOffloadDelayPadding(delayInFrames, paddingInFrames)
    }

    override fun setVolume(volume: Float) {
        return (inner as AudioOutput).setVolume(volume)
    }

    override fun addListener(listener: AudioOutput.Listener) {
        return (inner as AudioOutput).addListener(listener)
    }

    override fun isOffloadedPlayback(): Boolean {
        return (inner as AudioOutput).isOffloadedPlayback()
    }

    override fun isStalled(): Boolean {
        return (inner as AudioOutput).isStalled()
    }

    override fun getBufferSizeInFrames(): Long {
        return (inner as AudioOutput).getBufferSizeInFrames()
    }

    override fun stop() {
        return (inner as AudioOutput).stop()
    }

    override fun getSampleRate(): Int {
        return (inner as AudioOutput).getSampleRate()
    }

    override fun release() {
        (inner as AudioOutput).release()
        val stats = source as AudioSinkStats
        val sessionId = token
        synchronized(stats) {
            val active = stats.outputActiveGeneration
            // The active id is cleared only if it is still this session's, so releasing an old
            // wrapper after the factory made a newer one leaves the newer one active.
            if (active != null && active == sessionId) {
                stats.outputActiveGeneration = null
            }
        }
    }

    override fun write(encodedAccessUnit: ByteBuffer, encodedAccessUnitCount: Int, timeUs: Long): Boolean {
        val generation = (source as AudioSinkStats).currentGeneration()
        val remaining = encodedAccessUnit.remaining()
        val handled = (inner as AudioOutput).write(encodedAccessUnit, encodedAccessUnitCount, timeUs)
        val stats = source as AudioSinkStats
        val sessionId = token
        // Bytes consumed by the wrapped write: 4096 remaining before and 1024 after gives 3072; a
        // negative result is counted as 0.
        val written = remaining - encodedAccessUnit.remaining()
        synchronized(stats) {
            if (stats.generation == generation) {
                val active = stats.outputActiveGeneration
                if (active != null && active == sessionId) {
                    stats.outputWriteCalls += 1L
                    // Every call counts one access unit; a true result also adds to
                    // outputCompleteWrites and a false one to outputPartialWrites.
                    if (handled) {
                        stats.outputCompleteWrites += 1L
                    } else {
                        stats.outputPartialWrites += 1L
                    }
                    stats.outputConsumedInputBytes += (if (written < 0) 0 else written).toLong()
                }
            }
        }
        reportAudioTimestamp(generation)
        return handled
    }

    override fun setPreferredDevice(device: AudioDeviceInfo?) {
        return (inner as AudioOutput).setPreferredDevice(device)
    }

    override fun getAudioSessionId(): Int {
        return (inner as AudioOutput).getAudioSessionId()
    }

    override fun removeListener(listener: AudioOutput.Listener) {
        return (inner as AudioOutput).removeListener(listener)
    }

    override fun setOffloadEndOfStream() {
        return (inner as AudioOutput).setOffloadEndOfStream()
    }

    override fun attachAuxEffect(effectId: Int) {
        return (inner as AudioOutput).attachAuxEffect(effectId)
    }

    override fun setAuxEffectSendLevel(level: Float) {
        return (inner as AudioOutput).setAuxEffectSendLevel(level)
    }

    /** Reports the track state at most every 250 ms. */
    fun reportAudioTimestamp(generation: Long) {
        val timestamp = state as AudioTimestamp
        val track = extra as AudioTrack? ?: return
        val now = SystemClock.elapsedRealtime()
        // In the sink role mark holds the last report time: after a report at 1000 ms, a call at
        // 1200 ms returns and one at 1250 ms reports. mark is set before the query, so a failed
        // query also waits 250 ms.
        if (mark != Long.MIN_VALUE && (now - mark) < 250L) return
        mark = now
        // Any exception from querying the track is swallowed here, so it never reaches write or
        // currentPosition. The head position is masked to read as an unsigned 32-bit count, so an
        // int of -1 is reported as 4294967295.
        runCatching {
            val hasTimestamp = track.getTimestamp(timestamp)
            var framePosition: Long? = null
            var nanoTime: Long? = null
            // When getTimestamp returns false, frame position and nano time are reported as null.
            if (hasTimestamp) {
                framePosition = timestamp.framePosition
                nanoTime = timestamp.nanoTime
            }
            (source as AudioSinkStats).setAudioTrackTimestamp(
                generation,
                token,
                track.playState,
                track.playbackHeadPosition.toLong() and 0xffff_ffffL,
                track.sampleRate,
                track.channelCount,
                track.audioFormat,
                hasTimestamp,
                framePosition,
                nanoTime,
                track.routedDevice?.type,
            )
        }
    }

    /** Returns a holder for [variant] whose index shift keeps indices continuous with this one. */
    @Throws(LiveWindowException::class)
    fun withVariant(periodDurationUs: Long, variant: StreamVariant): DiagnosticPlayer {
        val oldIndex = (source as StreamVariant).timelineIndex()
        val newIndex = variant.timelineIndex()
        if (oldIndex == null) {
            return DiagnosticPlayer(periodDurationUs, variant, extra as BaseAddress?, inner as ChunkReader?, mark, oldIndex)
        }
        // A non-fixed old index, or one with zero segments, leads to taking the new index with the
        // shift unchanged.
        if (!oldIndex.isFixed()) {
            return DiagnosticPlayer(periodDurationUs, variant, extra as BaseAddress?, inner as ChunkReader?, mark, newIndex)
        }
        val oldCount = oldIndex.count(periodDurationUs)
        if (oldCount == 0L) {
            return DiagnosticPlayer(periodDurationUs, variant, extra as BaseAddress?, inner as ChunkReader?, mark, newIndex)
        }
        // From here the new index must be non-null; a null one throws NullPointerException.
        newIndex!!
        val oldFirst = oldIndex.firstIndex()
        val oldFirstTimeUs = oldIndex.timeOf(oldFirst)
        // oldEnd is exclusive: first 10 and count 5 give oldEnd 15 and oldLast 14, and
        // oldEndTimeUs is when segment 14 ends.
        val oldEnd = oldCount + oldFirst
        val oldLast = oldEnd - 1L
        val oldLastTimeUs = oldIndex.timeOf(oldLast)
        val oldEndTimeUs = oldIndex.durationOf(oldLast, periodDurationUs) + oldLastTimeUs
        val newFirst = newIndex.firstIndex()
        val newFirstTimeUs = newIndex.timeOf(newFirst)
        val shift = mark
        val newShift: Long
        // The new variant starts exactly where the old one ends: with oldEnd 15, newFirst 0 and
        // shift 0, newShift is 15, so new segment 0 becomes position 15.
        if (oldEndTimeUs == newFirstTimeUs) {
            newShift = oldEnd - newFirst + shift
        } else {
            // A gap between the old end and the new start throws LiveWindowException.
            if (oldEndTimeUs < newFirstTimeUs) {
                throw LiveWindowException()
            }
            // Overlap: if the new index starts earlier, the shift drops by how many new segments
            // lie before the old first time. Otherwise the shift grows by the old index position
            // of the new first time, less newFirst.
            newShift = if (newFirstTimeUs < oldFirstTimeUs) {
                shift - (newIndex.indexOf(oldFirstTimeUs, periodDurationUs) - oldFirst)
            } else {
                oldIndex.indexOf(newFirstTimeUs, periodDurationUs) - newFirst + shift
            }
        }
        return DiagnosticPlayer(periodDurationUs, variant, extra as BaseAddress?, inner as ChunkReader?, newShift, newIndex)
    }

    fun lastAvailableIndex(nowUs: Long): Long {
        val index = state as TimelineIndex
        val duration = token
        // Positions carry the shift: first available 100, mark 15 and count 3 give last position
        // 117.
        val first = index.firstAvailable(duration, nowUs) + mark
        return index.availableCount(duration, nowUs) + first - 1L
    }

    fun indexCount(): Long {
        val index = state as TimelineIndex
        return index.count(token)
    }

    fun endTimeUs(position: Long): Long {
        val start = startTimeUs(position)
        val index = state as TimelineIndex
        // position - mark turns a shifted position back into the index's own number, here and in
        // startTimeUs.
        return index.durationOf(position - mark, token) + start
    }

    fun startTimeUs(position: Long): Long {
        val index = state as TimelineIndex
        return index.timeOf(position - mark)
    }

    fun isAvailableAt(position: Long, limitUs: Long): Boolean {
        val index = state as TimelineIndex
        // A fixed index, or a limit equal to that exact constant, makes every position available;
        // otherwise the segment must end no later than limitUs.
        return index.isFixed() || limitUs == C.TIME_UNSET || endTimeUs(position) <= limitUs
    }
}
