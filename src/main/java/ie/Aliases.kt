package ie

typealias a_2 = javazoom.jl.decoder.Bitstream
typealias b_2 = javazoom.jl.decoder.BitstreamException
typealias e_2 = javazoom.jl.decoder.Decoder
