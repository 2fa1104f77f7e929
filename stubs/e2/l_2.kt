// Stands in for media3's MediaCodecAdapter.OnFrameRenderedListener over the adapter stand-in v1.j_2.
package e2

interface l_2 { fun onFrameRendered(adapter: v1.j_2, presentationTimeUs: Long, nanoTime: Long) }
