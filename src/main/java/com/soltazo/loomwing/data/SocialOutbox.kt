/*
 * Keeps finished level and duel runs in the saved state's pending list and publishes them to the
 * server, one at a time, from a background loop. The first coroutine recovers the queue, completes
 * `initialized`, then signals `wake` whenever the pending list changes. The second waits for that,
 * asks `RetrySchedule` for the next item, and otherwise sleeps until a wake or a retry time.
 * Publishing, `prepareDeletion`, `eraseOnline` and `retire` all hold `network`, so none of them
 * overlaps an upload.
 */
package com.soltazo.loomwing.data

import android.os.SystemClock
import com.google.firebase.firestore.FirebaseFirestoreException
import com.soltazo.loomwing.core.WeaveResult
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.yield
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Durable Social publication queue.
 *
 * Completed Social runs are persisted in the local save and published to the server one at a time.
 */
class SocialOutbox(private val store: SaveStore, private val scope: CoroutineScope) {
    private val network = Mutex()
    private val initialized = CompletableDeferred<Unit>()
    /**
     * Conflated, so several signals before the loop receives collapse into one and `trySend` never
     * waits.
     */
    private val wake = Channel<Unit>(Channel.CONFLATED)
    private val retry = RetrySchedule()

    init {
        scope.launch {
            store.update(SocialQueue::recover)
            initialized.complete(Unit)
            // `distinctUntilChanged` means only changes to the pending list wake the loop, not
            // other save fields.
            store.data.map { it?.pendingSocial }.distinctUntilChanged().collect { wake.trySend(Unit) }
        }
        scope.launch {
            initialized.await()
            while (isActive) {
                val current = SocialLooms.uid()
                val queued = store.data.value?.pendingSocial.orEmpty()
                retry.retain(queued)
                val now = SystemClock.elapsedRealtime()
                val next = retry.next(queued, current, now)
                if (next == null) {
                    val delay = retry.waitMillis(queued, current, now)
                    // With no retry time pending, the loop waits for a wake with no limit;
                    // otherwise it wakes after at most `delay` ms, then re-evaluates.
                    if (delay == null) wake.receive() else withTimeoutOrNull(delay) { wake.receive() }
                    continue
                }
                network.withLock {
                    val signedIn = SocialLooms.uid()
                    val queued = store.data.value?.pendingSocial.orEmpty()
                    // Checked again under the lock, because the account may have changed or a
                    // deletion may have removed the item while this coroutine waited for the
                    // mutex; it then skips without publishing.
                    if (signedIn != current || next !in queued) {
                        return@withLock
                    }
                    val result = WeaveResult(next.cleared, next.ms, next.score, next.progress)
                    try {
                        when (next.kind) {
                            "level" -> SocialLooms.recordLevel(next.code, next.uid, result)
                            "duel" -> SocialLooms.recordDuel(next.code, next.uid, result)
                            else -> throw IllegalArgumentException()
                        }
                        store.update { state -> state.copy(pendingSocial = state.pendingSocial.filterNot { it.token == next.token }) }
                        // Waits until the data flow shows the removal, so the next pass cannot
                        // read the stale list and publish the same token again.
                        store.data.first { save -> save?.pendingSocial?.none { it.token == next.token } == true }
                    } catch (_: DuelResultConflictException) {
                        // A conflicting duel result is handled like a successful publication.
                        store.update { state -> state.copy(pendingSocial = state.pendingSocial.filterNot { it.token == next.token }) }
                        store.data.first { save -> save?.pendingSocial?.none { it.token == next.token } == true }
                    } catch (cause: CancellationException) {
                        // Rethrown so cancelling the scope ends the loop instead of counting as a
                        // failed publication.
                        throw cause
                    } catch (cause: Exception) {
                        // An unknown kind, `PERMISSION_DENIED` or `NOT_FOUND` pauses the item, but
                        // only while its owner is still signed in; any other error, or a different
                        // user, goes to the retry schedule instead.
                        val permanent = cause is IllegalArgumentException ||
                            (cause is FirebaseFirestoreException && cause.code in setOf(
                                FirebaseFirestoreException.Code.PERMISSION_DENIED,
                                FirebaseFirestoreException.Code.NOT_FOUND,
                            ))
                        if (permanent && SocialLooms.uid() == next.uid) store.update { state ->
                            state.copy(pendingSocial = state.pendingSocial.map { if (it.token == next.token) it.copy(paused = true) else it })
                        } else {
                            retry.failed(next.token, SystemClock.elapsedRealtime())
                        }
                    }
                }
                // Gives other coroutines a turn between items.
                yield()
            }
        }
    }

    /**
     * The send result is discarded, so this returns Unit.
     */
    fun resume() = wake.trySend(Unit).let {}
    /** Resets the retry schedule and wakes the queue. */
    fun reconnected() = scope.launch { retry.reconnect(); resume() }

    suspend fun prepareDeletion(uid: String): Unit = network.withLock {
        // Throws `IllegalStateException` if another user is signed in.
        check(SocialLooms.uid() == uid)
        store.update { state -> SocialQueue.erase(state, uid) }
    }

    fun retryPaused(uid: String) = scope.launch {
        // Clearing `paused` changes the pending list, and that change wakes the loop through the
        // collector.
        if (SocialLooms.uid() == uid) store.update { state ->
            state.copy(pendingSocial = state.pendingSocial.map { if (it.uid == uid && it.paused) it.copy(paused = false) else it })
        }
    }

    suspend fun reserveDuel(code: String, uid: String): Boolean {
        initialized.await()
        check(SocialLooms.uid() == uid)
        var reserved = false
        // Reserves only when no duel is active and no duel with this code and uid is pending;
        // otherwise the state is returned unchanged and the result stays false.
        store.update { state ->
            if (state.activeSocialDuel != null || state.pendingSocial.any { it.kind == "duel" && it.code == code && it.uid == uid }) state
            else {
                reserved = true
                state.copy(activeSocialDuel = PendingSocialRun("duel", code, uid, false, 0, 0, 0, UUID.randomUUID().toString()))
            }
        }
        return reserved
    }

    fun enqueue(kind: String, code: String, uid: String, result: WeaveResult): kotlinx.coroutines.Job {
        // The token is drawn here, before the returned Job starts, and the item is added only
        // after recovery.
        val item = PendingSocialRun(kind, code, uid, result.cleared, result.ms, result.score, result.progress, UUID.randomUUID().toString())
        return scope.launch {
            initialized.await()
            store.update { state -> SocialQueue.complete(state, item) }
        }
    }

    suspend fun eraseOnline(uid: String): Unit = network.withLock {
        check(SocialLooms.uid() == uid)
        store.update { state -> SocialQueue.erase(state, uid) }
        // The local queue is erased before the remote delete, so a failure there leaves it already
        // erased.
        SocialLooms.deleteMyOnlineData()
    }

    suspend fun retire(kind: String, code: String, uid: String): Unit = network.withLock {
        check(SocialLooms.uid() == uid)
        store.update { state -> SocialQueue.erase(state, uid, kind, code) }
        // An unknown kind throws only after the matching local items are erased.
        when (kind) {
            "level" -> SocialLooms.retireLevel(code)
            "duel" -> SocialLooms.retireDuel(code)
            else -> error("Unknown share type")
        }
    }
}
