package mediautil
typealias MediaUtil = androidx.media3.common.util.Util
