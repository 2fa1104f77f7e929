/*
 * SQLite store of recording jobs, their segments and the JSON settings. A job is one JSON object
 * kept whole in the jobs table; segments are numbered per job in insertion order. The source
 * payload of a job is kept AES-GCM encrypted under a key in the Android keystore, as base64 of the
 * 12-byte IV followed by the ciphertext, which SegmentRecorder.start decrypts.
 */
package app.jobs

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import org.json.JSONObject

class JobDatabase(context: Context, name: String, factory: SQLiteDatabase.CursorFactory?, version: Int) :
  SQLiteOpenHelper(context, name, factory, version), SettingsStore {
  companion object {
    const val KEY_ALIAS = "tivi_recording_source"

    @JvmStatic
    @Synchronized
    fun sourceKey(): SecretKey {
      val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
      (store.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
      val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
      generator.init(KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256).build())
      return generator.generateKey()
    }
  }

  override fun onCreate(db: SQLiteDatabase) {
    db.execSQL("CREATE TABLE jobs (id TEXT PRIMARY KEY, payload TEXT NOT NULL)")
    db.execSQL("CREATE TABLE segments (job_id TEXT NOT NULL, ordinal INTEGER NOT NULL, duration REAL NOT NULL, payload TEXT NOT NULL, PRIMARY KEY (job_id, ordinal))")
    db.execSQL("CREATE TABLE settings (name TEXT PRIMARY KEY, payload TEXT NOT NULL)")
  }

  override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

  @Synchronized override fun setting(key: String): JSONObject =
    readableDatabase.rawQuery("SELECT payload FROM settings WHERE name=?", arrayOf(key)).use {
      if (it.moveToFirst()) JSONObject(it.getString(0)) else JSONObject()
    }

  @Synchronized override fun putSetting(key: String, value: JSONObject) {
    writableDatabase.insertWithOnConflict("settings", null, ContentValues().apply {
      put("name", key); put("payload", value.toString())
    }, SQLiteDatabase.CONFLICT_REPLACE)
  }

  @Synchronized fun loadJobs(): List<JSONObject> =
    readableDatabase.rawQuery("SELECT payload FROM jobs ORDER BY rowid", null).use {
      val jobs = ArrayList<JSONObject>()
      while (it.moveToNext()) jobs += JSONObject(it.getString(0))
      jobs
    }

  @Synchronized fun findJob(id: String): JSONObject =
    readableDatabase.rawQuery("SELECT payload FROM jobs WHERE id=?", arrayOf(id)).use {
      if (it.moveToFirst()) JSONObject(it.getString(0)) else throw IllegalStateException("job_missing")
    }

  @Synchronized fun saveJob(job: JSONObject) {
    val values = ContentValues().apply { put("payload", job.toString()) }
    // An update keeps the row, and so the job's place in loadJobs; only a new id is inserted.
    if (writableDatabase.update("jobs", values, "id=?", arrayOf(job.getString("id"))) == 0) {
      writableDatabase.insertOrThrow("jobs", null, values.apply { put("id", job.getString("id")) })
    }
  }

  /**
   * The Flutter view of a job: private keys (leading underscore) are left out and JSON null becomes
   * null.
   */
  fun toMap(job: JSONObject): Map<String, Any?> {
    val map = LinkedHashMap<String, Any?>()
    job.keys().forEach { key -> if (!key.startsWith("_")) map[key] = job.get(key).takeIf { it != JSONObject.NULL } }
    return map
  }

  fun encryptPayload(payload: JSONObject): String {
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    // The keystore chooses the IV, so it is read back from the cipher.
    cipher.init(Cipher.ENCRYPT_MODE, sourceKey())
    return Base64.encodeToString(cipher.iv + cipher.doFinal(payload.toString().toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
  }

  @Synchronized fun segmentCount(id: String): Int =
    readableDatabase.rawQuery("SELECT COUNT(*) FROM segments WHERE job_id=?", arrayOf(id)).use {
      if (it.moveToFirst()) it.getInt(0) else 0
    }

  /**
   * Appends the segment after the job's last one and adds its bytes and duration to the job. A
   * pending marker naming this segment's file is cleared, since the file is now stored.
   */
  @Synchronized fun addSegment(id: String, segment: JSONObject, bytes: Long, durationMs: Long) {
    val db = writableDatabase
    db.beginTransaction()
    try {
      val job = findJob(id)
      val ordinal = db.rawQuery("SELECT COALESCE(MAX(ordinal) + 1, 0) FROM segments WHERE job_id=?", arrayOf(id))
        .use { if (it.moveToFirst()) it.getInt(0) else 0 }
      db.insertOrThrow("segments", null, ContentValues().apply {
        put("job_id", id); put("ordinal", ordinal); put("duration", segment.optDouble("duration", 0.0))
        put("payload", segment.toString())
      })
      job.put("bytes", job.optLong("bytes") + bytes).put("durationMs", job.optLong("durationMs") + durationMs)
      if (job.optJSONObject("_pending")?.optString("uri") == segment.optString("uri")) job.remove("_pending")
      saveJob(job)
      db.setTransactionSuccessful()
    } finally {
      db.endTransaction()
    }
  }
}
