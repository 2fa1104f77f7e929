// Stand-in for the Firebase Firestore SDK's util.Function (not served).
package com.google.firebase.firestore.util

import com.google.android.gms.tasks.Task

fun interface Function { fun apply(value: Any?): Task<*> }
