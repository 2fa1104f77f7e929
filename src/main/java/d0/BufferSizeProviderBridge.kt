/*
 * The PCM buffer-size provider built from its builder, as the live renderers factory calls it.
 */
package d0

import androidx.media3.exoplayer.audio.DefaultAudioTrackBufferSizeProvider

fun j_2(builder: DefaultAudioTrackBufferSizeProvider.Builder): DefaultAudioTrackBufferSizeProvider = builder.build()
