/*
 * Shrunk member names that StorageHelper calls on library classes and on compat.MediaSessionHandler,
 * bridged to the public members they stand for.
 */
package app.storage

import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.Timestamp

/** Reading the options checks that the app was not deleted, which is all a() is called for. */
internal fun FirebaseApp.a() { options }
internal val FirebaseApp.c: FirebaseOptions get() = options
internal val FirebaseApp.b: String get() = name
internal val FirebaseOptions.a: String get() = apiKey
internal val Timestamp.a: Long get() = seconds
internal val Timestamp.b: Int get() = nanoseconds
internal fun compat.MediaSessionHandler.g(): StorageHelper = buildIntent()
internal fun com.google.crypto.tink.Key.T(): Int? = idRequirementOrNull
