// Stands in for the Flutter embedding's TraceSection helper (not served).
package io.flutter.util

import android.os.Trace

object TraceSection {
    fun begin(name: String) { Trace.beginSection(name) }
}
