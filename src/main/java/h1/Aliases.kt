package h1
typealias w_2 = androidx.media3.common.util.ParsableByteArray
