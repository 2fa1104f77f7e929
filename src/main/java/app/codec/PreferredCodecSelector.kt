/*
 * Codec choice of the compatibility mode: the default decoders, with software decoders moved to
 * the front for HEVC (and the Dolby Vision HEVC base layer) when preferSoftware is set.
 */
package app.codec

import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import app.audio.VodSession

class PreferredCodecSelector(
    private val preferSoftware: Boolean,
    private val owner: VodSession,
) : MediaCodecSelector {
    override fun getDecoderInfos(
        mimeType: String,
        requiresSecureDecoder: Boolean,
        requiresTunnelingDecoder: Boolean,
    ): List<MediaCodecInfo> {
        val infos = MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder)
        if (!preferSoftware || (mimeType != "video/hevc" && mimeType != "video/dolby-vision")) return infos
        val ordered = infos.sortedBy { if (VodSession.isSoftwareCodec(it.name)) 0 else 1 }
        owner.logInfo("preferSoftwareHevc mime=$mimeType decoders=${ordered.joinToString { it.name }}")
        return ordered
    }
}
