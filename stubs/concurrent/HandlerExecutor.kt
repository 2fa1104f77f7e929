// Stands in for media3's handler-posting Executor lambda (handler::post) in DefaultTrackSelector's spatializer wrapper.
package concurrent

import android.os.Handler
import java.util.concurrent.Executor

class HandlerExecutor(private val handler: Handler, kind: Int) : Executor {
    override fun execute(command: Runnable) {
        handler.post(command)
    }
}
