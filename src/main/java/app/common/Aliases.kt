package app.common
typealias MediaFormat = androidx.media3.common.Format
typealias PeriodInfo = androidx.media3.common.Timeline.Period
