// Stand-in for the Firebase Firestore SDK's AsyncQueue as the merged runnable names it (not served).
package i9

import java.util.concurrent.Executor

class g_2(@JvmField val a: Executor)
