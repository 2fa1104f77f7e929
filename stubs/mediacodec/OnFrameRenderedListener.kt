// Stands in for media3's MediaCodecAdapter.OnFrameRenderedListener over the adapter stand-in MediaCodecAdapter.
package mediacodec

interface OnFrameRenderedListener { fun onFrameRendered(adapter: MediaCodecAdapter, presentationTimeUs: Long, nanoTime: Long) }
