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
    /**
     * Pairs the arguments as raw keys and values with no transforms, so [a, 1, b, 2] gives {a=1,
     * b=2} and an odd last argument is dropped; Firestore's reader also parses field paths, nested
     * values and FieldValue sentinels.
     */
    class UserDataReader { fun parseUpdateData(args: List<Any?>) = (0 until args.size / 2).associate { args[2 * it] to args[2 * it + 1] }.let { ParsedUpdate(it, it.keys, emptyList()) } }
    @JvmField val userDataReader = UserDataReader()
    @JvmField val settings = Settings()
    @JvmField val clientProvider = ClientProvider()
    @JvmField var persistentCacheIndexManager: CacheIndexManager? = null
    fun setIndexConfiguration(indexConfiguration: String): Task<Any?> = unavailable()
    fun document(path: String) = DocumentReference(path, this)
    fun validateReference(reference: DocumentReference) = require(reference.firestore === this) { "reference belongs to another Firestore instance" }
    companion object { @JvmStatic fun unavailable(): Task<Any?> = Tasks.forException(FirestoreException("Firestore is not available", FirestoreErrorCode.UNAVAILABLE)) }
}

class DocumentReference(@JvmField val path: String, @JvmField val firestore: FirebaseFirestore) {
    /**
     * The key is the raw path string, not a Firestore DocumentKey.
     */
    @JvmField val key: Any? = path
    fun get(source: Any?): Task<Any?> = FirebaseFirestore.unavailable()
    fun update(field: FieldPathKey, value: Any?, moreFieldsAndValues: Array<Any?>): Task<Any?> = FirebaseFirestore.unavailable()
    fun set(data: Map<*, *>, options: SetOptionsValue): Task<Any?> = FirebaseFirestore.unavailable()
    fun delete(): Task<Any?> = FirebaseFirestore.unavailable()
}

class WriteBatch {
    @JvmField var committed = false
    @JvmField var mutations: ArrayList<Any?>? = null
    @JvmField var firestore: FirebaseFirestore? = null
    fun set(reference: DocumentReference, data: Map<*, *>, options: SetOptionsValue): WriteBatch { firestore!!.validateReference(reference); verifyNotCommitted(); mutations!!.add(SetMutation(reference.key, data, options)); return this }
    fun verifyNotCommitted() = check(!committed) { "This batch has already been committed." }
    fun commit(): Task<Any?> { verifyNotCommitted(); committed = true; return FirebaseFirestore.unavailable() }
}
