/*
 * Applies a frame rate observed off the main thread to a VodSession and republishes its state.
 */
package app.audio

class FrameRateUpdate(
    private val session: VodSession,
    private val frameRate: Double,
    private val reason: String,
) : Runnable {
    override fun run() {
        session.lastFrameRate = frameRate
        session.fallbackFrameRate = frameRate
        session.logInfo("video frame rate=$frameRate reason=$reason")
        session.pushState()
    }
}
