/*
 * The audio processor chain built from an array of processors, as the renderers factories call it.
 */
package l4

import androidx.media3.common.audio.AudioProcessor
import androidx.media3.exoplayer.audio.DefaultAudioSink

fun e_2(processors: Array<AudioProcessor>): DefaultAudioSink.DefaultAudioProcessorChain =
    DefaultAudioSink.DefaultAudioProcessorChain(*processors)
