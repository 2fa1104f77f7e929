// Stands in for media3's frame-rendered lambda of SynchronousMediaCodecAdapter (MediaCodec listener to adapter listener).
package v1

import android.media.MediaCodec

class FrameRenderedForwarder(@JvmField val adapter: MediaCodecAdapter, @JvmField val listener: e2.OnFrameRenderedListener, @JvmField val kind: Int) : MediaCodec.OnFrameRenderedListener {
    override fun onFrameRendered(codec: MediaCodec, presentationTimeUs: Long, nanoTime: Long) = listener.onFrameRendered(adapter, presentationTimeUs, nanoTime)
}
