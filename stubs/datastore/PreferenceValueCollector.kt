// Stands in for the collector lambda of kotlinx Flow.map over DataStore preferences: emits prefs[key] downstream.
package datastore

import kotlinx.coroutines.flow.FlowCollector

class PreferenceValueCollector(@JvmField val downstream: FlowCollector<Any?>, @JvmField val key: PreferencesKey, @JvmField val kind: Int) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) = downstream.emit((value as MutablePreferences).asMap()[key])
}
