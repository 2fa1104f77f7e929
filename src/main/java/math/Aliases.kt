package math
typealias MatrixBuffer = androidx.media3.common.util.TimedValueQueue<FloatArray>
