/*
 * Keeps an encrypted progress backup in Firestore, using a per-account seed stored under the
 * "soltazo-id" Firebase app. Each public call goes through access, which runs one call at a time
 * under a mutex. It checks that the account matches uid, reads or creates the seed, uses or
 * anonymously creates a default-app user, and records a session proof before running its block.
 * load decodes the stored box, backup merges local data into it inside a transaction, and erase
 * removes both the backup and the seed.
 */
package com.soltazo.loomwing.data

import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.Blob
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await

object LoomCloud {

    private val lock = Mutex()

    private val random = SecureRandom()

    /**
     * Throws IllegalStateException unless the soltazo-id user exists, has this uid and is not
     * anonymous; it is repeated after each await, so a sign-out or account switch partway through
     * aborts the call.
     */
    private fun checkAccount(uid: String) {
        val user = FirebaseAuth.getInstance(FirebaseApp.getInstance("soltazo-id")).currentUser
        check(user != null && user.uid == uid && !user.isAnonymous)
    }

    suspend fun load(uid: String): SaveData? = access(uid, create = false) { key, db ->
        val doc = db.collection("loomwingSaves").document(key.vault).get(Source.SERVER).await()
        if (!doc.exists()) null else {
            // Only format version 1 is read; a missing or different v throws instead of yielding
            // null.
            check(doc.getLong("v") == 1L)
            ProgressBackup.decode(key.open(checkNotNull(doc.getBlob("box")).toBytes()))
        }
    }

    suspend fun backup(uid: String, local: SaveData): SaveData? = access(uid, create = true) { key, db ->
        val ref = db.collection("loomwingSaves").document(key.vault)
        val clean = ProgressBackup.snapshot(local)
        // Firestore may rerun this block on contention, so the stored copy is re-read and
        // re-merged on each attempt.
        db.runTransaction { tx ->
            checkAccount(uid)
            val prev = tx.get(ref)
            val old = if (prev.exists()) {
                check(prev.getLong("v") == 1L)
                ProgressBackup.decode(key.open(checkNotNull(prev.getBlob("box")).toBytes()))
            } else null
            val merged = if (old == null) clean else ProgressBackup.merge(clean, old)
            // Skips the write when the merged data equals the stored copy, so an unchanged backup
            // costs no write.
            if (merged != old) {
                val box = key.seal(ProgressBackup.encode(merged))
                checkAccount(uid)
                tx.set(ref, mapOf("v" to 1, "at" to FieldValue.serverTimestamp(), "box" to Blob.fromBytes(box)))
            }
            merged
        }.await()
    }

    /**
     * Deletes the backup before the seed, because the backup's document id comes from the key
     * built from that seed; yields null when no seed exists.
     */
    suspend fun erase(uid: String): Boolean? = access(uid, create = false) { key, db ->
        db.collection("loomwingSaves").document(key.vault).delete().await()
        checkAccount(uid)
        FirebaseFirestore.getInstance(FirebaseApp.getInstance("soltazo-id"))
            .document("players/$uid/private/loomwing").delete().await()
        true
    }

    private suspend fun <T> access(
        uid: String,
        create: Boolean,
        block: suspend (RecoveryKey, FirebaseFirestore) -> T,
    ): T? = withContext(Dispatchers.IO) {
        // A timeout here throws rather than returning null; only a missing seed returns null.
        withTimeout(30_000) {
            lock.withLock {
                checkAccount(uid)
                val sync = FirebaseFirestore.getInstance(FirebaseApp.getInstance("soltazo-id"))
                val keyRef = sync.document("players/$uid/private/loomwing")
                // The seed is created on first backup; plain reads give up when it is missing.
                val keyBytes = if (create) {
                    sync.runTransaction { tx ->
                        checkAccount(uid)
                        val prev = tx.get(keyRef)
                        if (prev.exists()) checkNotNull(prev.getBlob("seed")).toBytes()
                        else ByteArray(32).also {
                            random.nextBytes(it)
                            tx.set(keyRef, mapOf("seed" to Blob.fromBytes(it)))
                        }
                    }.await()
                } else {
                    keyRef.get(Source.SERVER).await().getBlob("seed")?.toBytes() ?: return@withTimeout null
                }
                checkAccount(uid)
                val key = RecoveryKey(keyBytes)

                val app = FirebaseApp.getInstance()
                // Throws unless the default app is configured for the expected project.
                check(app.options.projectId == "YOUR_FIREBASE_PROJECT_ID")
                val auth = FirebaseAuth.getInstance(app)
                val user = auth.currentUser ?: checkNotNull(auth.signInAnonymously().await().user)
                check(user.isAnonymous)

                // Short-lived session document carrying the key proof; removed again afterwards.
                val db = FirebaseFirestore.getInstance(app)
                val session = db.collection("loomwingSessions").document(user.uid)
                checkAccount(uid)
                try {
                    session.set(mapOf("proof" to key.proof, "at" to FieldValue.serverTimestamp())).await()
                    checkAccount(uid)
                    block(key, db).also { checkAccount(uid) }
                } finally {
                    // Runs even when the block throws; waiting is capped at 3 seconds so cleanup
                    // cannot stall the call.
                    withTimeoutOrNull(3_000) { session.delete().await() }
                }
            }
        }
    }
}
