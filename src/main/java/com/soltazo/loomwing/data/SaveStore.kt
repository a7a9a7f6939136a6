/*
 * Persists save data through a typed DataStore and copies each changed snapshot into an AtomicFile
 * replica. Callers observe the save through data, which is null until DataStore emits its first
 * value, and change it only through update. Inside one update the primary write completes before
 * the replica write starts, both under one mutex.
 */
package com.soltazo.loomwing.data

import android.content.Context
import android.util.AtomicFile
import androidx.datastore.core.DataStoreFactory
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.dataStoreFile
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlin.io.resolve
import kotlin.io.use

/**
 * The typed DataStore file is paired with one crash-safe recovery replica that is rewritten after
 * each DataStore update that changes the save. Startup uses the replica only if the primary file
 * is corrupt, and falls back to an empty save if the replica cannot be read either.
 */
class SaveStore(context: Context, scope: CoroutineScope) {
    /**
     * Placing the replica in noBackupFilesDir keeps it out of Android automatic backup.
     */
    private val recovery = AtomicFile(context.noBackupFilesDir.resolve("loomwing-recovery.json"))
    private val writes = Mutex()

    private val store = DataStoreFactory.create(
        serializer = SaveSerializer,
        corruptionHandler = ReplaceFileCorruptionHandler {
            try {
                // The stream is closed even if decode throws; only IOException falls back to an
                // empty SaveData, other exceptions propagate.
                recovery.openRead().use(SaveSerializer::decode)
            } catch (_: IOException) {
                SaveData()
            }
        },
        scope = scope,
        produceFile = { context.dataStoreFile("loomwing_save.json") },
    )

    val data: StateFlow<SaveData?> = store.data.stateIn(scope, SharingStarted.Eagerly, null)

    suspend fun update(transform: (SaveData) -> SaveData) {
        // Serializing the update and replica write prevents an older snapshot from overwriting a
        // newer progress checkpoint after asynchronous completion.
        writes.withLock {
            // Set inside the transform, this relies on SaveData equality to decide whether the
            // replica needs rewriting.
            var changed = false
            val next = store.updateData { current ->
                transform(current).also { changed = it != current }
            }
            if (!changed) return@withLock
            // NonCancellable lets the replica write finish even if the caller is cancelled after
            // the primary already committed.
            withContext(Dispatchers.IO + NonCancellable) {
                // I/O failures of the replica do not fail the update; the primary file already holds it.
                try {
                    val backup = recovery.startWrite()
                    try {
                        SaveSerializer.writeTo(next, backup)
                        recovery.finishWrite(backup)
                    } catch (error: Exception) {
                        // Abandons the partial temporary file so the previous replica stays
                        // readable; rethrowing means the outer catch swallows only IOException.
                        recovery.failWrite(backup)
                        throw error
                    }
                } catch (_: IOException) {
                }
            }
        }
    }
}
