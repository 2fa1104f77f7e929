// Stand-in for the Firebase Firestore SDK's AsyncQueue as the merged runnable names it (not served).
package i9

import java.util.concurrent.Executor

class AsyncQueue(@JvmField val executor: Executor)
