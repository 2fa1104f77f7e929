package b9
typealias u_2 = androidx.media3.common.MediaItem.ClippingConfiguration.Builder
