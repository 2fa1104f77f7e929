// Stands in for androidx.datastore.migrations.SharedPreferencesView (its prefs and keySet fields are private).
package datastore

import android.content.SharedPreferences

class SharedPreferencesView(@JvmField val prefs: SharedPreferences, @JvmField val keySet: Set<String>?)
