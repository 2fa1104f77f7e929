// Stands in for media3's frame-rendered lambda of SynchronousMediaCodecAdapter (MediaCodec listener to adapter listener).
package mediacodec

import android.media.MediaCodec

class FrameRenderedForwarder(@JvmField val adapter: MediaCodecAdapter, @JvmField val listener: OnFrameRenderedListener, @JvmField val kind: Int) : MediaCodec.OnFrameRenderedListener {
    override fun onFrameRendered(codec: MediaCodec, presentationTimeUs: Long, nanoTime: Long) = listener.onFrameRendered(adapter, presentationTimeUs, nanoTime)
}
