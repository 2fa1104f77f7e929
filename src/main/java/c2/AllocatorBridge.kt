/*
 * The default allocator of the load control: trimmed on reset, 64 KiB segments.
 */
package c2

import androidx.media3.common.C
import androidx.media3.exoplayer.upstream.DefaultAllocator

fun e_2(): DefaultAllocator = DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE)
