package decoding
typealias OutputBuffer = androidx.media3.decoder.DecoderOutputBuffer
typealias BufferOwner = androidx.media3.decoder.DecoderOutputBuffer.Owner<androidx.media3.decoder.DecoderOutputBuffer>
