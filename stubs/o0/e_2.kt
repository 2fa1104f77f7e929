// Stands in for androidx.datastore.migrations.SharedPreferencesView (its prefs and keySet fields are private).
package o0

import android.content.SharedPreferences

class e_2(@JvmField val a: SharedPreferences, @JvmField val b: Set<String>?)
