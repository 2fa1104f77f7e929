// Stand-in for media3 DefaultAudioSink's static release bookkeeping (private in the served library).
package app.audiosink

import java.util.concurrent.ExecutorService

object AudioSinkCore {
    @JvmField val releaseLock = Any()
    @JvmField var pendingReleaseCount = 0
    @JvmField var releaseExecutor: ExecutorService? = null
}
