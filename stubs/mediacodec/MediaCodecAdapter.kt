// Stands in for media3's MediaCodecAdapter in the member shape the merged StorageHelper (kind 9) implements; media3 1.9.1's differs.
package mediacodec

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Bundle
import android.os.Handler
import android.view.Surface
import androidx.media3.decoder.CryptoInfo
import java.nio.ByteBuffer

interface MediaCodecAdapter {
    fun getOutputFormat(): MediaFormat
    fun setOnFrameRenderedListener(listener: OnFrameRenderedListener, handler: Handler)
    fun detachOutputSurface()
    fun getInputBuffer(index: Int): ByteBuffer?
    fun setOutputSurface(surface: Surface)
    fun getOutputBuffer(index: Int): ByteBuffer?
    fun releaseOutputBuffer(index: Int, renderTimeNs: Long)
    fun dequeueInputBufferIndex(): Int
    /**
     * Any ArrayList is accepted here, while media3 declares a List of strings.
     */
    fun subscribeToVendorParameters(parameters: ArrayList<*>)
    fun unsubscribeFromVendorParameters(parameters: ArrayList<*>)
    fun queueSecureInputBuffer(index: Int, cryptoInfo: CryptoInfo, presentationTimeUs: Long, flags: Int)
    fun setParameters(bundle: Bundle)
    fun queueInputBuffer(index: Int, size: Int, presentationTimeUs: Long, flags: Int)
    fun dequeueOutputBufferIndex(info: MediaCodec.BufferInfo): Int
    /**
     * This takes only the index, while media3's form also takes a render flag.
     */
    fun releaseOutputBuffer(index: Int)
    fun setVideoScalingMode(mode: Int)
    fun flush()
    fun release()
}
