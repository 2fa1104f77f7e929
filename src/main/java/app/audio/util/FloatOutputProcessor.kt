/*
 * The PCM processor of the compatibility audio path: every layout up to 5.1 is mixed down to
 * stereo with constant power.
 */
package app.audio.util

import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.ChannelMixingAudioProcessor
import androidx.media3.common.audio.ChannelMixingMatrix

fun createFloatOutputProcessor(): AudioProcessor {
    val processor = ChannelMixingAudioProcessor()
    for (inputChannels in 1..6) {
        processor.putChannelMixingMatrix(ChannelMixingMatrix.createForConstantPower(inputChannels, 2))
    }
    return processor
}
