// Stands in for androidx.profileinstaller DeviceProfileWriter's result-delivery lambda.
package dispatch

import app.jobs.StreamingJsonEncoder
import java.io.Serializable

class EventRunnable(owner: StreamingJsonEncoder, eventType: Int, kind: Int, payload: Serializable?) : Runnable {
    override fun run() {}
}
