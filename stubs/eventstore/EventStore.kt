// Stand-in for datatransport SQLiteEventStore internals (clock, config, database, dropped-event record); private in the served library.
package eventstore

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped
import java.util.function.Function

/**
 * Dropped events go to an in-memory list, not the database as in datatransport.
 */
class EventStore(@JvmField val clock: Clock, @JvmField val config: Config, private val db: SQLiteDatabase) {
    fun interface Clock { fun time(): Long }
    class Config(@JvmField val maxEventAgeMs: Long)
    @JvmField val dropped = ArrayList<Triple<Int, String, LogEventDropped.Reason>>()
    fun database(): SQLiteDatabase = db
    fun recordDropped(count: Int, source: String, reason: LogEventDropped.Reason) { dropped.add(Triple(count, source, reason)) }
    companion object {
        @JvmStatic fun withCursor(cursor: Cursor, work: Function<Cursor, Any?>): Any? = cursor.use { work.apply(it) }
    }
}
