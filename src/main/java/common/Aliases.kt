package common
typealias Format = androidx.media3.common.Format
typealias FormatBuilder = androidx.media3.common.Format.Builder
