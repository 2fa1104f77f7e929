// Stand-in for the Firebase Functions SDK's call options and call result (SDK not served).
package app.callable

import app.callopts.CallableOptions
import java.util.concurrent.TimeUnit

class FunctionsCallOptions(@JvmField val options: CallableOptions) {
    @JvmField var timeout = 0L
    @JvmField var timeoutUnit = TimeUnit.MILLISECONDS
}

class FunctionsResult(@JvmField val data: Any?)
