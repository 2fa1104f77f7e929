package common
typealias Format = androidx.media3.common.Format
typealias FormatBuilder = androidx.media3.common.Format.Builder
typealias ResultListener = io.flutter.plugin.common.PluginRegistry.ActivityResultListener
