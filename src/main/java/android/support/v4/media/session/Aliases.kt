package android.support.v4.media.session
typealias s_2 = io.flutter.plugin.common.MethodCall
