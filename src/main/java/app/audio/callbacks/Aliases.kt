package app.audio.callbacks
typealias FrameRateObserver = (Double?, String) -> Unit
