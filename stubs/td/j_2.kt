// Stands in for the collector lambda of kotlinx Flow.map over DataStore preferences: emits prefs[key].
package td

import kotlinx.coroutines.flow.FlowCollector

class j_2(@JvmField val a: FlowCollector<Any?>, @JvmField val b: q0.e_2, @JvmField val kind: Int) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) = a.emit((value as q0.MutablePreferences).asMap()[b])
}
