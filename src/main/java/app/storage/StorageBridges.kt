/*
 * A private FirebaseApp member that StorageHelper calls, bridged to the public member that does its work.
 */
package app.storage

import com.google.firebase.FirebaseApp

/** Reading the options checks that the app was not deleted, which is all checkNotDeleted() is called for. */
internal fun FirebaseApp.checkNotDeleted() { options }
