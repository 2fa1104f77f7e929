package util
typealias HandlerProvider = androidx.media3.common.util.Clock
typealias HandlerRef = androidx.media3.common.util.HandlerWrapper
