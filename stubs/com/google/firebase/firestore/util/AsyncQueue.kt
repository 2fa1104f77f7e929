// Stand-in for the Firebase Firestore SDK's AsyncQueue as the merged runnable names it (not served).
package com.google.firebase.firestore.util

import java.util.concurrent.Executor

class AsyncQueue(@JvmField val executor: Executor)
