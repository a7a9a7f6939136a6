/*
 * Provides a suspending delete helper for SoltazoId that waits on the Firestore deletion task
 * before returning.
 */
package co.soltazo.id

import com.google.firebase.firestore.FirebaseFirestoreException
import kotlinx.coroutines.tasks.await

// Deletes the document at a path and ignores the errors for denied permission or a missing document.
private suspend fun SoltazoId.quietDelete(path: String) {
    try {
        db.document(path).delete().await()
    } catch (e: FirebaseFirestoreException) {
        // Any other Firestore error code is rethrown unchanged, and exceptions of other types are
        // not caught here.
        if (e.code != FirebaseFirestoreException.Code.PERMISSION_DENIED &&
            e.code != FirebaseFirestoreException.Code.NOT_FOUND) throw e
    }
}
