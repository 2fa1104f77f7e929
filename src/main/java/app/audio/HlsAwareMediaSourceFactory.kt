/*
 * Picks a media source factory for each item from the selector's integer result. A load-error
 * policy is forwarded to both factories, and the method returns this object so calls can be
 * chained.
 */
package app.audio

import androidx.media3.exoplayer.hls.HlsMediaSource

/** Sends HLS media items to the HLS factory and all other items to the default factory. */
internal class HlsAwareMediaSourceFactory(
    private val defaultFactory: y1.q_2,
    private val hlsFactory: HlsMediaSource.Factory,
) : y1.c0_2 {
    private val hlsSelector: we.l_2 = { item -> androidx.media3.common.util.Util.inferContentTypeForUriAndMimeType((item as e1.g0_2).localConfiguration!!.uri, item.localConfiguration!!.mimeType) }

    // Content type 2 is HLS.
    override fun createMediaSource(mediaItem: e1.g0_2): y1.a_2 =
        if ((hlsSelector.invoke(mediaItem) as Number).toInt() == 2) hlsFactory.createMediaSource(mediaItem) else defaultFactory.createMediaSource(mediaItem)!!

    override fun setLoadErrorHandlingPolicy(loadErrorHandlingPolicy: androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy): y1.c0_2 {
        defaultFactory.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
        hlsFactory.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
        return this
    }

    override fun setDrmSessionManagerProvider(drmSessionManagerProvider: androidx.media3.exoplayer.drm.DrmSessionManagerProvider): y1.c0_2 {
        defaultFactory.setDrmSessionManagerProvider(drmSessionManagerProvider)
        hlsFactory.setDrmSessionManagerProvider(drmSessionManagerProvider)
        return this
    }

    override fun getSupportedTypes(): IntArray = defaultFactory.supportedTypes
}
