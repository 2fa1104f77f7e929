/*
 * Audio figures of one VOD player, written by the diagnostic sink (StorageHelper kind 1) and the
 * diagnostic outputs (DiagnosticPlayer), read by VodSession.collectDiagnostics. Every access holds
 * this object's monitor. reset() starts a new generation: writes begun before it are dropped.
 */
package app.audio

class AudioSinkStats(var generation: Long) {
    /** Set once a diagnostic sink wraps a player's sink; only then are the figures reported. */
    var active = false
    /** Number of sinks that reported into these stats. */
    var lifetime = 0L

    var lastPositionUs: Long? = null
    var positionReported = false
    var lastStatus: Boolean? = null
    var handleBufferCalls = 0L
    var buffersHandled = 0L
    var buffersDeferred = 0L
    var bytesConsumed = 0L
    var lastPresentationTimeUs: Long? = null
    var sampleRate: Int? = null
    var channelCount: Int? = null
    var pcmEncoding: Int? = null
    var playCalls = 0L
    var pauseCalls = 0L
    var flushCalls = 0L
    var resetCalls = 0L

    var audioTrackPlayerSequence = 0L
    var activeAudioTrackSessionId: Long? = null
    var audioTrackPlayerPositionMs: Long? = null
    var audioTrackEncodedAccessUnits = 0L
    var audioTrackRawBufferWrites = 0L
    var audioTrackAccepted = 0L
    var audioTrackRawBytes = 0L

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

    // Names under which VodSession reports the figures above.
    val enabled get() = active
    val positionUs get() = lastPositionUs
    val positionObserved get() = positionReported
    val pendingData get() = lastStatus
    val returnedBufferCalls get() = handleBufferCalls
    val completeBuffers get() = buffersHandled
    val partialBuffers get() = buffersDeferred
    val consumedInputBytes get() = bytesConsumed
    val lastBufferPtsUs get() = lastPresentationTimeUs
    val inputSampleRate get() = sampleRate
    val inputChannelCount get() = channelCount
    val inputPcmEncoding get() = pcmEncoding
    val outputGeneration get() = audioTrackPlayerSequence
    val outputActiveGeneration get() = activeAudioTrackSessionId
    val outputPositionUs get() = audioTrackPlayerPositionMs
    val outputWriteCalls get() = audioTrackEncodedAccessUnits
    val outputCompleteWrites get() = audioTrackRawBufferWrites
    val outputPartialWrites get() = audioTrackAccepted
    val outputConsumedInputBytes get() = audioTrackRawBytes

    // Names under which DiagnosticPlayerFactory seeds the output figures from the output configuration.
    var audioTrackState: Boolean?
        get() = outputConfigOffload
        set(value) { outputConfigOffload = value }
    var audioTrackPlayState: Boolean?
        get() = outputConfigTunneling
        set(value) { outputConfigTunneling = value }
    var audioTrackSampleRateHz: Int?
        get() = outputConfigSampleRate
        set(value) { outputConfigSampleRate = value }
    var audioTrackChannelCount: Int?
        get() = outputConfigChannelMask
        set(value) { outputConfigChannelMask = value }
    var audioTrackEncoding: Int?
        get() = outputConfigEncoding
        set(value) { outputConfigEncoding = value }
    var audioTrackEncodingDelayFrames: Int?
        get() = outputConfigBufferSize
        set(value) { outputConfigBufferSize = value }
    var audioTrackEncodingPaddingFrames: Int?
        get() = outputTrackEncoding
        set(value) { outputTrackEncoding = value }
    var audioTrackPlaybackHeadPosition: Long?
        get() = outputTrackPlaybackHeadPosition
        set(value) { outputTrackPlaybackHeadPosition = value }
    var audioTrackRoutedDeviceType: Int?
        get() = outputTrackRoutedDeviceType
        set(value) { outputTrackRoutedDeviceType = value }
    var audioTrackTimestampNanos: Long?
        get() = outputTrackTimestampNanoTime
        set(value) { outputTrackTimestampNanoTime = value }
    var audioTrackTimestampFramePosition: Long?
        get() = outputTrackTimestampFramePosition
        set(value) { outputTrackTimestampFramePosition = value }
    var audioTrackTimestampSuccess: Boolean?
        get() = outputTrackTimestampValid
        set(value) { outputTrackTimestampValid = value }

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
        audioTrackPlayerPositionMs = null
        audioTrackEncodedAccessUnits = 0L
        audioTrackRawBufferWrites = 0L
        audioTrackAccepted = 0L
        audioTrackRawBytes = 0L
    }

    private fun clearSink() {
        lastPositionUs = null
        positionReported = false
        lastStatus = null
        handleBufferCalls = 0L
        buffersHandled = 0L
        buffersDeferred = 0L
        bytesConsumed = 0L
        lastPresentationTimeUs = null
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
        if (generation != this.generation || activeAudioTrackSessionId != sessionId) return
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
