package c2
typealias e_2 = androidx.media3.exoplayer.upstream.DefaultAllocator
