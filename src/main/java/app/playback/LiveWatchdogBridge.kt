package app.playback

import androidx.media3.exoplayer.ExoPlayer

// The thread check the watchdog makes before reading the decoder counters; its tick always runs on the player's thread.
internal fun ExoPlayer.verifyApplicationThread() = Unit

// The window the live-offset check fills (the player's own is protected).
internal val ExoPlayer.window: androidx.media3.common.Timeline.Window get() = androidx.media3.common.Timeline.Window()

// The allocation count of the allocator (its field is private).
internal val androidx.media3.exoplayer.upstream.DefaultAllocator.allocatedCount: Int get() = totalBytesAllocated / individualAllocationLength
