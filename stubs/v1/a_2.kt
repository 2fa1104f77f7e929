// Stands in for media3's frame-rendered lambda of SynchronousMediaCodecAdapter (MediaCodec listener to adapter listener).
package v1

import android.media.MediaCodec

class a_2(@JvmField val adapter: j_2, @JvmField val listener: e2.l_2, @JvmField val kind: Int) : MediaCodec.OnFrameRenderedListener {
    override fun onFrameRendered(codec: MediaCodec, presentationTimeUs: Long, nanoTime: Long) = listener.onFrameRendered(adapter, presentationTimeUs, nanoTime)
}
