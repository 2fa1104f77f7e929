/*
 * JSON settings kept by key ("authorization", "storage"); JobDatabase stores them in its settings
 * table. A missing key reads as an empty object.
 */
package app.jobs

import org.json.JSONObject

interface SettingsStore {
  fun setting(key: String): JSONObject
  fun putSetting(key: String, value: JSONObject)
}
