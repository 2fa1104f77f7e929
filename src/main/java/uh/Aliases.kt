package uh
typealias e_2 = io.flutter.plugin.common.BinaryMessenger
