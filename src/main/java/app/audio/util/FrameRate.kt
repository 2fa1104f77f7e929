/*
 * Frame rate from recent presentation-time gaps (microseconds): the median gap of at least four
 * samples, so one late or early frame does not move the estimate.
 */
package app.audio.util

fun estimateFrameRate(deltasUs: List<Any?>): Double? {
    val deltas = deltasUs.mapNotNull { (it as? Number)?.toLong() }.filter { it > 0L }.sorted()
    if (deltas.size < 4) return null
    val middle = deltas.size / 2
    val median = if (deltas.size % 2 == 0) (deltas[middle - 1] + deltas[middle]) / 2.0 else deltas[middle].toDouble()
    return 1_000_000.0 / median
}
