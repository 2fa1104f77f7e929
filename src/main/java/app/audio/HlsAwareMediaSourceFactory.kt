/*
 * Picks a media source factory for each item from the selector's integer result. A load-error
 * policy is forwarded to both factories, and the method returns this object so calls can be
 * chained.
 */
package app.audio

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource

/** Sends HLS media items to the HLS factory and all other items to the default factory. */
internal class HlsAwareMediaSourceFactory(
    private val defaultFactory: DefaultMediaSourceFactory,
    private val hlsFactory: HlsMediaSource.Factory,
) : MediaSource.Factory {
    private val hlsSelector: (MediaItem) -> Int = { item -> androidx.media3.common.util.Util.inferContentTypeForUriAndMimeType(item.localConfiguration!!.uri, item.localConfiguration!!.mimeType) }

    override fun createMediaSource(mediaItem: MediaItem): MediaSource =
        if (hlsSelector.invoke(mediaItem) == C.CONTENT_TYPE_HLS) hlsFactory.createMediaSource(mediaItem) else defaultFactory.createMediaSource(mediaItem)

    override fun setLoadErrorHandlingPolicy(loadErrorHandlingPolicy: androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy): MediaSource.Factory {
        defaultFactory.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
        hlsFactory.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
        return this
    }

    override fun setDrmSessionManagerProvider(drmSessionManagerProvider: androidx.media3.exoplayer.drm.DrmSessionManagerProvider): MediaSource.Factory {
        defaultFactory.setDrmSessionManagerProvider(drmSessionManagerProvider)
        hlsFactory.setDrmSessionManagerProvider(drmSessionManagerProvider)
        return this
    }

    override fun getSupportedTypes(): IntArray = defaultFactory.supportedTypes
}
