package notify
typealias ListenerAction = androidx.media3.common.util.ListenerSet.Event<Any?>
