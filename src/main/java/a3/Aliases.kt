package a3

typealias h = javazoom.jl.decoder.SampleBuffer
