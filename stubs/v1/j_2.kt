// Stands in for media3's MediaCodecAdapter in the member shape the merged StorageHelper (kind 9) implements; media3 1.9.1's differs.
package v1

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Bundle
import android.os.Handler
import android.view.Surface
import java.nio.ByteBuffer

interface j_2 {
    fun D(): MediaFormat
    fun F(listener: e2.l_2, handler: Handler)
    fun G()
    fun H(index: Int): ByteBuffer?
    fun I(surface: Surface)
    fun N(index: Int): ByteBuffer?
    fun R(index: Int, renderTimeNs: Long)
    fun S(): Int
    fun U(parameters: ArrayList<*>)
    fun Z(parameters: ArrayList<*>)
    fun e(index: Int, cryptoInfo: k1.c_2, presentationTimeUs: Long, flags: Int)
    fun j(bundle: Bundle)
    fun m(index: Int, size: Int, presentationTimeUs: Long, flags: Int)
    fun n(info: MediaCodec.BufferInfo): Int
    fun p(index: Int)
    fun w(mode: Int)
    fun flush()
    fun release()
}
