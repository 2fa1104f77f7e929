package hosts
typealias HostActivity = io.flutter.embedding.android.FlutterActivity
