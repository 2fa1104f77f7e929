/*
 * The DefaultLoadControl constructor under the short name the VOD player build uses.
 */
package m1

import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.upstream.DefaultAllocator

/** DefaultLoadControl with separate streaming and local-playback values and per-player target sizes. */
fun g_2(
    allocator: DefaultAllocator,
    minBufferMs: Int,
    minBufferForLocalPlaybackMs: Int,
    maxBufferMs: Int,
    maxBufferForLocalPlaybackMs: Int,
    bufferForPlaybackMs: Int,
    bufferForPlaybackForLocalPlaybackMs: Int,
    bufferForPlaybackAfterRebufferMs: Int,
    bufferForPlaybackAfterRebufferForLocalPlaybackMs: Int,
    targetBufferBytes: Int,
    prioritizeTimeOverSizeThresholds: Boolean,
    prioritizeTimeOverSizeThresholdsForLocalPlayback: Boolean,
    backBufferDurationMs: Int,
    retainBackBufferFromKeyframe: Boolean,
    playerTargetBufferBytes: Map<String, Int>,
): DefaultLoadControl {
    val builder = DefaultLoadControl.Builder().setAllocator(allocator)
        .setBufferDurationsMsForStreaming(minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs)
        .setBufferDurationsMsForLocalPlayback(
            minBufferForLocalPlaybackMs,
            maxBufferForLocalPlaybackMs,
            bufferForPlaybackForLocalPlaybackMs,
            bufferForPlaybackAfterRebufferForLocalPlaybackMs,
        )
        .setTargetBufferBytes(targetBufferBytes)
        .setPrioritizeTimeOverSizeThresholdsForStreaming(prioritizeTimeOverSizeThresholds)
        .setPrioritizeTimeOverSizeThresholdsForLocalPlayback(prioritizeTimeOverSizeThresholdsForLocalPlayback)
        .setBackBuffer(backBufferDurationMs, retainBackBufferFromKeyframe)
    for ((playerName, bytes) in playerTargetBufferBytes) builder.setPlayerTargetBufferBytes(playerName, bytes)
    return builder.build()
}
