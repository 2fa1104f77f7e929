/*
 * Audio figures of one VOD player, written by the diagnostic sink (StorageHelper kind 1) and the
 * diagnostic outputs (DiagnosticPlayer), read by VodSession.collectDiagnostics. Every access holds
 * this object's monitor. reset() starts a new generation: writes begun before it are dropped.
 */
package app.audio

class AudioSinkStats(var generation: Long) {
    /** Set once a diagnostic sink wraps a player's sink; only then are the figures reported. */
    var enabled = false
    /** Number of sinks that reported into these stats. */
    var lifetime = 0L

    var positionUs: Long? = null
    var positionObserved = false
    var pendingData: Boolean? = null
    var returnedBufferCalls = 0L
    var completeBuffers = 0L
    var partialBuffers = 0L
    var consumedInputBytes = 0L
    var lastBufferPtsUs: Long? = null
    var inputSampleRate: Int? = null
    var inputChannelCount: Int? = null
    var inputPcmEncoding: Int? = null
    var playCalls = 0L
    var pauseCalls = 0L
    var flushCalls = 0L
    var resetCalls = 0L

    var outputGeneration = 0L
    var outputActiveGeneration: Long? = null
    var outputPositionUs: Long? = null
    var outputWriteCalls = 0L
    var outputCompleteWrites = 0L
    var outputPartialWrites = 0L
    var outputConsumedInputBytes = 0L

    var outputConfigSampleRate: Int? = null
    var outputConfigChannelMask: Int? = null
    var outputConfigEncoding: Int? = null
    var outputConfigBufferSize: Int? = null
    var outputConfigOffload: Boolean? = null
    var outputConfigTunneling: Boolean? = null
    var outputTrackPlayState: Int? = null
    var outputTrackPlaybackHeadPosition: Long? = null
    var outputTrackSampleRate: Int? = null
    var outputTrackChannelCount: Int? = null
    var outputTrackEncoding: Int? = null
    var outputTrackTimestampValid: Boolean? = null
    var outputTrackTimestampFramePosition: Long? = null
    var outputTrackTimestampNanoTime: Long? = null
    var outputTrackRoutedDeviceType: Int? = null

    @Synchronized
    fun currentGeneration(): Long = generation

    /** A new sink starts: its call and buffer counters start from zero. */
    @Synchronized
    fun restart() {
        lifetime += 1
        clearSink()
    }

    /** A new position anchor: figures gathered before it no longer count. */
    @Synchronized
    fun reset() {
        generation += 1
        clearSink()
        outputPositionUs = null
        outputWriteCalls = 0L
        outputCompleteWrites = 0L
        outputPartialWrites = 0L
        outputConsumedInputBytes = 0L
    }

    private fun clearSink() {
        positionUs = null
        positionObserved = false
        pendingData = null
        returnedBufferCalls = 0L
        completeBuffers = 0L
        partialBuffers = 0L
        consumedInputBytes = 0L
        lastBufferPtsUs = null
        playCalls = 0L
        pauseCalls = 0L
        flushCalls = 0L
        resetCalls = 0L
    }

    /** Track state sampled by the output [sessionId]; kept only if it is still the active one. */
    @Synchronized
    fun setAudioTrackTimestamp(
        generation: Long,
        sessionId: Long,
        playState: Int,
        playbackHeadPosition: Long,
        sampleRate: Int,
        channelCount: Int,
        encoding: Int,
        timestampValid: Boolean,
        framePosition: Long?,
        nanoTime: Long?,
        routedDeviceType: Int?,
    ) {
        if (generation != this.generation || outputActiveGeneration != sessionId) return
        outputTrackPlayState = playState
        outputTrackPlaybackHeadPosition = playbackHeadPosition
        outputTrackSampleRate = sampleRate
        outputTrackChannelCount = channelCount
        outputTrackEncoding = encoding
        outputTrackTimestampValid = timestampValid
        outputTrackTimestampFramePosition = framePosition
        outputTrackTimestampNanoTime = nanoTime
        outputTrackRoutedDeviceType = routedDeviceType
    }
}
