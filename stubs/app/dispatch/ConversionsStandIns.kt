// Stand-in for the FlutterFire firebase_auth and cloud_firestore Pigeon converters that the merged code calls on Conversions (plugins not served).
package app.dispatch

import app.convert.Conversions
import app.firestore.DocumentSnapshotHandle
import app.firestore.FieldPathKey

fun Conversions.noCurrentUserError(): Throwable = IllegalStateException("No user is signed in")
fun Conversions.toAuthError(error: Exception): Throwable = error
fun Conversions.toSourceIndex(source: Any?): Any? = source
fun Conversions.toTimestampBehavior(behavior: Any?): Any? = behavior
fun Conversions.toPigeonSnapshot(snapshot: DocumentSnapshotHandle, behavior: Any?): Any? = mapOf("path" to snapshot.path, "data" to snapshot.data)
fun Conversions.toFieldPaths(fields: List<*>): List<FieldPathKey> = fields.map { (it as? FieldPathKey) ?: FieldPathKey((it as List<*>).map(Any?::toString)) }
