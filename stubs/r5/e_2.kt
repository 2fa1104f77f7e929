// Stands in for a merged static utility; b/H/T/U are androidx.datastore PreferencesKeys booleanKey/longKey/stringKey/stringSetKey.
package r5

object e_2 {
    @JvmStatic fun b(name: String) = q0.e_2(name)
    @JvmStatic fun H(name: String) = q0.e_2(name)
    @JvmStatic fun T(name: String) = q0.e_2(name)
    @JvmStatic fun U(name: String) = q0.e_2(name)
    // Hides the video surface of a PlayerView until its first frame (the VOD view).
    @JvmStatic fun n(view: androidx.media3.ui.PlayerView) = app.ui.ErrorReporter.hideVideo(view)
}
