// Stand-in for the FlutterFire plugins' exception reporter (sends a failure to a Pigeon result); not served.
package app.errors

import app.dispatch2.ResultSink
import app.dispatch2.VoidTaskSink

object ErrorReporter {
    @JvmStatic fun reportFailure(sink: VoidTaskSink, error: Exception) = sink.error(error)
    @JvmStatic fun reportResultFailure(sink: ResultSink, error: Exception) = sink.error(error)
}
