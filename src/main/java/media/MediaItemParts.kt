/*
 * Public forms of the media item constructors the VOD ticker calls under these names.
 */
package media

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata

@Suppress("UNCHECKED_CAST")
fun LocalEntry(
    uri: Uri,
    mimeType: String?,
    drmConfiguration: MediaItem.DrmConfiguration?,
    streamKeys: List<*>,
    subtitleConfigurations: List<*>,
    imageDurationMs: Long,
): MediaItem.LocalConfiguration = e1.d0_2(
    uri, mimeType, drmConfiguration, streamKeys as List<androidx.media3.common.StreamKey>,
    subtitleConfigurations as List<MediaItem.SubtitleConfiguration>, imageDurationMs,
)

fun ClippingSpec(builder: MediaItem.ClippingConfiguration.Builder): MediaItem.ClippingProperties = e1.a0_2(builder)

fun LiveSpec(builder: MediaItem.LiveConfiguration.Builder): MediaItem.LiveConfiguration = e1.c0_2(builder)

fun MediaEntry(
    mediaId: String,
    clipping: MediaItem.ClippingConfiguration,
    local: MediaItem.LocalConfiguration?,
    live: MediaItem.LiveConfiguration,
    metadata: MediaMetadata,
    request: MediaItem.RequestMetadata,
): MediaItem = e1.g0_2(mediaId, clipping, local, live, metadata, request)
