// Stands in for media3-effect SingleInputVideoGraph (not served); only its Factory constructor is probed.
package androidx.media3.effect

import androidx.media3.common.VideoFrameProcessor

class SingleInputVideoGraph {
    class Factory(val videoFrameProcessorFactory: VideoFrameProcessor.Factory)
}
