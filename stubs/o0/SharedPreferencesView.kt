// Stands in for androidx.datastore.migrations.SharedPreferencesView (its prefs and keySet fields are private).
package o0

import android.content.SharedPreferences

class SharedPreferencesView(@JvmField val prefs: SharedPreferences, @JvmField val keySet: Set<String>?)
