// Stand-in for an unidentified library source listener and timeline update (nothing in the program creates them).
package app.source

import app.common.TimelineData

class SourceRef(@JvmField val source: Any?)

class TimelineUpdate(@JvmField val timeline: TimelineData, @JvmField val source: Any)

fun interface SourceListener { fun onUpdate(update: TimelineUpdate) }
