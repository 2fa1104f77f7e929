package zf
typealias b_2 = io.flutter.plugin.common.MethodChannel
