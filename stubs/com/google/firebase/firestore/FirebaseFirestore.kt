// Stand-in for the Firebase Firestore SDK entry classes (FirebaseFirestore, DocumentReference, WriteBatch); the SDK is not served, so every server call fails with UNAVAILABLE.
package com.google.firebase.firestore

import app.cachecore.ClientProvider
import app.cacheindex.CacheIndexManager
import app.firestore.FieldPathKey
import app.firestore.FirestoreErrorCode
import app.firestore.FirestoreException
import app.firestore.SetOptionsValue
import app.mutation.SetMutation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFirestore {
    class Settings { @JvmField var cacheSettings: Any? = null; @JvmField var persistenceEnabled = true }
    class ParsedUpdate(@JvmField val data: Map<Any?, Any?>, @JvmField val fieldMask: Set<Any?>, @JvmField val transforms: List<Any?>)
    class UserDataReader { fun parseUpdateData(args: List<Any?>) = (0 until args.size / 2).associate { args[2 * it] to args[2 * it + 1] }.let { ParsedUpdate(it, it.keys, emptyList()) } }
    @JvmField val h = UserDataReader()
    @JvmField val j = Settings()
    @JvmField val k = ClientProvider()
    @JvmField var m: CacheIndexManager? = null
    fun i(indexConfiguration: String): Task<Any?> = unavailable()
    fun document(path: String) = DocumentReference(path, this)
    fun k(reference: DocumentReference) = require(reference.firestore === this) { "reference belongs to another Firestore instance" }
    companion object { @JvmStatic fun unavailable(): Task<Any?> = Tasks.forException(FirestoreException("Firestore is not available", FirestoreErrorCode.UNAVAILABLE)) }
}

class DocumentReference(@JvmField val path: String, @JvmField val firestore: FirebaseFirestore) {
    @JvmField val key: Any? = path
    fun get(source: Any?): Task<Any?> = FirebaseFirestore.unavailable()
    fun update(field: FieldPathKey, value: Any?, moreFieldsAndValues: Array<Any?>): Task<Any?> = FirebaseFirestore.unavailable()
    fun set(data: Map<*, *>, options: SetOptionsValue): Task<Any?> = FirebaseFirestore.unavailable()
    fun delete(): Task<Any?> = FirebaseFirestore.unavailable()
}

class WriteBatch {
    @JvmField var a = false
    @JvmField var b: ArrayList<Any?>? = null
    @JvmField var c: FirebaseFirestore? = null
    fun n(reference: DocumentReference, data: Map<*, *>, options: SetOptionsValue): WriteBatch { c!!.k(reference); t(); b!!.add(SetMutation(reference.key, data, options)); return this }
    fun t() = check(!a) { "This batch has already been committed." }
    fun d(): Task<Any?> { t(); a = true; return FirebaseFirestore.unavailable() }
}
