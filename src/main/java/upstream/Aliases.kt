package upstream
typealias LoaderReleaseTask = androidx.media3.exoplayer.upstream.Loader.ReleaseCallback
