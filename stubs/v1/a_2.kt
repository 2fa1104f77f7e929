// Stands in for media3's frame-rendered lambda of SynchronousMediaCodecAdapter (MediaCodec listener to adapter listener).
package v1

import android.media.MediaCodec
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter

class a_2(@JvmField val adapter: MediaCodecAdapter, @JvmField val listener: MediaCodecAdapter.OnFrameRenderedListener, @JvmField val kind: Int) : MediaCodec.OnFrameRenderedListener {
    override fun onFrameRendered(codec: MediaCodec, presentationTimeUs: Long, nanoTime: Long) = listener.onFrameRendered(adapter, presentationTimeUs, nanoTime)
}
