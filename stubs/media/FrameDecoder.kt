// Stand-in for media3 SimpleDecoder's output-buffer release (protected in the served library).
package media

import androidx.media3.decoder.SimpleDecoderOutputBuffer

fun interface FrameDecoder { fun releaseBuffer(buffer: SimpleDecoderOutputBuffer) }
