// Stands in for media3's LoudnessCodecController (its codec set and platform controller are private).
package app.audiosink

import android.media.MediaCodec

class LoudnessCodecController {
    @JvmField val mediaCodecs = HashSet<MediaCodec>()
    @JvmField var loudnessCodecController: Any? = null
    fun removeMediaCodec(codec: MediaCodec) { mediaCodecs.remove(codec) }
}
