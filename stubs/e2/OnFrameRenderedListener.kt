// Stands in for media3's MediaCodecAdapter.OnFrameRenderedListener over the adapter stand-in v1.MediaCodecAdapter.
package e2

interface OnFrameRenderedListener { fun onFrameRendered(adapter: v1.MediaCodecAdapter, presentationTimeUs: Long, nanoTime: Long) }
