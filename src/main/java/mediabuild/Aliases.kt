package mediabuild
typealias ClippingSpecBuilder = androidx.media3.common.MediaItem.ClippingConfiguration.Builder
