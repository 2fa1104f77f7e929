package io.flutter.plugin.platform
typealias f_2 = io.flutter.plugin.platform.PlatformView
