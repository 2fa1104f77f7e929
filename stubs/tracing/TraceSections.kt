// Stands in for the Flutter embedding's TraceSection helper (not served).
package tracing

import android.os.Trace

object TraceSections {
    fun begin(name: String) { Trace.beginSection(name) }
}
