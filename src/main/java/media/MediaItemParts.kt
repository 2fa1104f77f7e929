/*
 * Public forms of the media item constructors the VOD ticker calls under these names: each builds
 * its part through media3's builders.
 */
package media

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.StreamKey

/**
 * Builds a whole MediaItem only to take out its local part. The !! holds because a uri is always
 * set. The unchecked casts do not check list elements, so a wrong element type fails only when
 * media3 uses it.
 */
@Suppress("UNCHECKED_CAST")
fun LocalEntry(
    uri: Uri,
    mimeType: String?,
    drmConfiguration: MediaItem.DrmConfiguration?,
    streamKeys: List<*>,
    subtitleConfigurations: List<*>,
    imageDurationMs: Long,
): MediaItem.LocalConfiguration = MediaItem.Builder().setUri(uri).setMimeType(mimeType).setDrmConfiguration(drmConfiguration)
    .setStreamKeys(streamKeys as List<StreamKey>).setSubtitleConfigurations(subtitleConfigurations as List<MediaItem.SubtitleConfiguration>)
    .setImageDurationMs(imageDurationMs).build().localConfiguration!!

/**
 * Turns the clipping builder into media3's ClippingProperties form through
 * buildClippingProperties.
 */
fun ClippingSpec(builder: MediaItem.ClippingConfiguration.Builder): MediaItem.ClippingProperties = builder.buildClippingProperties()

fun LiveSpec(builder: MediaItem.LiveConfiguration.Builder): MediaItem.LiveConfiguration = builder.build()

/**
 * Rebuilds the local part field by field onto the builder. When local is null, the item has no uri
 * and its localConfiguration stays null.
 */
fun MediaEntry(
    mediaId: String,
    clipping: MediaItem.ClippingConfiguration,
    local: MediaItem.LocalConfiguration?,
    live: MediaItem.LiveConfiguration,
    metadata: MediaMetadata,
    request: MediaItem.RequestMetadata,
): MediaItem {
    val builder = MediaItem.Builder().setMediaId(mediaId).setClippingConfiguration(clipping).setLiveConfiguration(live)
        .setMediaMetadata(metadata).setRequestMetadata(request)
    if (local != null) {
        builder.setUri(local.uri).setMimeType(local.mimeType).setDrmConfiguration(local.drmConfiguration)
            .setStreamKeys(local.streamKeys).setSubtitleConfigurations(local.subtitleConfigurations)
            .setImageDurationMs(local.imageDurationMs)
    }
    return builder.build()
}
