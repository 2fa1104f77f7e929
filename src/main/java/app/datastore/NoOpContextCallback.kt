/*
 * Ignores the context it is given and always returns an empty list.
 */
package app.datastore

import android.content.Context

// Default migrations producer: supplies no migrations.
object NoOpContextCallback : (Context) -> List<Any> {
    override fun invoke(context: Context): List<Any> = emptyList()
}
