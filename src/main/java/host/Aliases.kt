package host
typealias HostActivity = io.flutter.embedding.android.FlutterActivity
