// Stand-in for the datatransport SQLiteEventStore cursor function that reads dropped-event rows into client metrics.
package mappers

import android.database.Cursor
import com.google.android.datatransport.runtime.firebase.transport.ClientMetrics
import eventstore.EventStore
import metrics.MetricsBuilder
import java.util.function.Function

class DroppedEventsMapper(@JvmField val store: EventStore, @JvmField val countsBySource: HashMap<Any?, Any?>, @JvmField val builder: MetricsBuilder, @JvmField val kind: Int) : Function<Cursor, Any?> {
    override fun apply(cursor: Cursor): Any? {
        while (cursor.moveToNext()) countsBySource[cursor.getString(0)] = cursor.getLong(2)
        // Only the app namespace is set here, so the time window, per-source metrics and global
        // metrics stay empty, unlike datatransport.
        return ClientMetrics.newBuilder().setAppNamespace(builder.appNamespace ?: "").build()
    }
}
