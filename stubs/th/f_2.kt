// Stands in for media3's LoudnessCodecController (its codec set and platform controller are private).
package th

import android.media.MediaCodec

class f_2 {
    @JvmField val b = HashSet<MediaCodec>()
    @JvmField var d: Any? = null
    fun c0(codec: MediaCodec) { b.remove(codec) }
}
