// Stands in for media3 AudioBecomingNoisyManager's private receiver and its register/unregister lambdas.
package audio

import androidx.media3.common.audio.AudioBecomingNoisyManager
import androidx.media3.common.util.HandlerWrapper
import compat.MediaSessionHandler

class AudioEventReceiver(owner: MediaSessionHandler, handler: HandlerWrapper, listener: AudioBecomingNoisyManager.Listener)

class ReceiverTask(owner: MediaSessionHandler, kind: Int) : Runnable {
    override fun run() {}
}
