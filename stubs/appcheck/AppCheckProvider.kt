// Stands in for Firebase App Check's AppCheckProvider type (not served).
package appcheck

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

interface AppCheckProvider {
    fun allSorted(): Task<Any?> = Tasks.forException(UnsupportedOperationException("this provider issues no App Check token"))
}
