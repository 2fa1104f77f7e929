package app.identity

import android.content.Context
import java.util.UUID

// A random id made on first use and kept in the app's preferences, so it stays the same on later calls.
object DeviceIdentity {
    @JvmStatic
    @Synchronized
    fun deviceId(context: Context): String {
        val prefs = context.getSharedPreferences("device_identity", Context.MODE_PRIVATE)
        val stored = prefs.getString("device_id", null)
        if (stored != null) return stored
        val created = UUID.randomUUID().toString()
        prefs.edit().putString("device_id", created).apply()
        return created
    }
}
