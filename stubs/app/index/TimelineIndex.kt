// Stands in for media3-exoplayer-dash DashSegmentIndex (library fragment in DiagnosticPlayer's index role).
package app.index

interface TimelineIndex {
    fun isFixed(): Boolean
    fun count(periodDurationUs: Long): Long
    fun firstIndex(): Long
    fun timeOf(index: Long): Long
    fun durationOf(index: Long, periodDurationUs: Long): Long
    fun indexOf(timeUs: Long, periodDurationUs: Long): Long
    fun firstAvailable(periodDurationUs: Long, nowUs: Long): Long
    fun availableCount(periodDurationUs: Long, nowUs: Long): Long
}
