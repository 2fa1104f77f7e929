/*
 * Public media3 forms of the media item constructors called by their short names.
 */
package e1

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata

fun a0_2(builder: MediaItem.ClippingConfiguration.Builder): MediaItem.ClippingProperties = builder.buildClippingProperties()

fun c0_2(builder: MediaItem.LiveConfiguration.Builder): MediaItem.LiveConfiguration = builder.build()

fun d0_2(
    uri: Uri,
    mimeType: String?,
    drmConfiguration: MediaItem.DrmConfiguration?,
    streamKeys: List<androidx.media3.common.StreamKey>,
    subtitleConfigurations: List<MediaItem.SubtitleConfiguration>,
    imageDurationMs: Long,
): MediaItem.LocalConfiguration = MediaItem.Builder().setUri(uri).setMimeType(mimeType).setDrmConfiguration(drmConfiguration)
    .setStreamKeys(streamKeys).setSubtitleConfigurations(subtitleConfigurations).setImageDurationMs(imageDurationMs)
    .build().localConfiguration!!

fun g0_2(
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
