/*
 * Picks a duel's other party for uid; null when blank or unrelated.
 */
package com.soltazo.loomwing.data

import co.soltazo.id.FriendSummary
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldPath
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.Source
import com.google.firebase.firestore.Transaction
import com.soltazo.loomwing.core.Design
import com.soltazo.loomwing.core.GhostWeave
import com.soltazo.loomwing.core.Maker
import com.soltazo.loomwing.core.Weave
import com.soltazo.loomwing.core.WeaveResult
import java.security.SecureRandom
import java.util.Locale
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.tasks.await

fun SharedDuel.opponent(uid: String): String? = when {
    uid == owner -> recipient.takeIf { it.isNotBlank() }
    uid == recipient -> owner.takeIf { it.isNotBlank() }
    else -> null
}

/*
 * Shares looms (levels) and duels between players through Firestore documents in the Firebase app
 * named by APP, each keyed by an eight-character share code. Every public call first builds a
 * Session through session(), which resolves the signed-in uid and, unless requireSocial is false,
 * requires an ageBand of teen or adult on the player's private account document. The Session wraps
 * each server read, query, batch and transaction with identity checks, so a sign-out or account
 * switch mid-call fails instead of acting for another player. createWithCode mints codes,
 * normalizeCode parses them back, and the parse functions turn stored documents into SharedLevel,
 * SharedDuel, SocialInvite and SocialRun, returning null for anything malformed. Listings page
 * with Cursor and Page, and deleteMyOnlineData drains every collection that references the current
 * uid.
 */
/** Social sharing of looms and duels through the `soltazo-id` Firebase app. */
object SocialLooms {
    /**
     * Name of the Firebase app looked up by both uid() and session().
     */
    private const val APP = "soltazo-id"
    /**
     * A query that returns exactly this many documents gets a Cursor. A listing that ends on
     * exactly 12 documents therefore yields one more page, which is empty.
     */
    const val PAGE_SIZE = 12
    /**
     * Default cap for Session.list when the caller passes no limit, as in friends and each drain
     * round.
     */
    private const val LIMIT = 50L
    /**
     * 36 symbols, all uppercase letters and digits, so a generated code already equals its
     * normalizeCode form.
     */
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
    private val random = SecureRandom()
    /**
     * Group 1 holds "level" or "duel" from an optional case-insensitive "Loomwing level:" or
     * "Loomwing duel:" prefix. Group 2 holds eight letters or digits, which may have whitespace
     * between them. For example, "loomwing duel: ab12 cd34" gives group 1 "duel" and group 2 "ab12
     * cd34".
     */
    private val codePattern = Regex(
        "^(?:(?i:Loomwing (level|duel)):\\s*)?([A-Za-z0-9](?:\\s*[A-Za-z0-9]){7})$",
    )

    /**
     * Per-player subcollections: RUNS hangs under a level and RESULTS under a duel.
     * deleteMyOnlineData also queries both as collection groups.
     */
    private const val RUNS = "loomwingRuns"
    private const val RESULTS = "loomwingResults"

    /**
     * Holds the uid captured when the session was built. Every helper calls checkIdentity before
     * and after its network step, so a change of signed-in user between steps raises
     * IllegalStateException instead of mixing accounts.
     */
    internal class Session(val auth: FirebaseAuth, val db: FirebaseFirestore, val uid: String) {
        /**
         * A signed-out user has a null uid, which fails this comparison too.
         */
        fun checkIdentity() {
            check(auth.currentUser?.uid == uid) {
                "Your Soltazo ID changed. Please try again."
            }
        }

        /**
         * Firestore may run the transaction function more than once on contention, and each run
         * repeats the checks. An exception thrown from block aborts the transaction and is
         * rethrown by await.
         */
        suspend fun <T> transaction(block: (Transaction) -> T): T {
            checkIdentity()
            val value = db.runTransaction { transaction ->
                checkIdentity()
                val result = block(transaction)
                checkIdentity()
                result
            }.await()
            checkIdentity()
            return value
        }

        suspend fun get(reference: DocumentReference): DocumentSnapshot {
            checkIdentity()
            // Source.SERVER skips the local cache, so reads fail when offline rather than
            // returning cached data.
            val document = reference.get(Source.SERVER).await()
            checkIdentity()
            return document
        }

        /**
         * The limit is applied here. Callers compare the result size with PAGE_SIZE to decide
         * whether another page exists.
         */
        suspend fun list(query: Query, limit: Long = LIMIT): List<DocumentSnapshot> {
            checkIdentity()
            val documents = query.limit(limit).get(Source.SERVER).await().documents
            checkIdentity()
            return documents
        }

        /**
         * Deletes every given document in one write batch. The check before commit means nothing
         * is written if the user changed while the batch was being built.
         */
        suspend fun deletePage(docs: List<DocumentSnapshot>) {
            checkIdentity()
            val batch = db.batch()
            docs.forEach { batch.delete(it.reference) }
            checkIdentity()
            batch.commit().await()
            checkIdentity()
        }

        /**
         * These return references only; nothing is read until get or a transaction uses them.
         */
        fun level(code: String) = db.collection("loomwingLevels").document(code)
        fun duel(code: String) = db.collection("loomwingDuels").document(code)
        fun invite(id: String) = db.collection("loomwingInvites").document(id)
    }

    /**
     * Thrown inside a createWithCode transaction to mark a collision, so the loop retries with a
     * new code.
     */
    private class CodeTaken : RuntimeException()

    /**
     * Returns the eight code characters, whitespace removed and uppercased, or null. A present
     * label must equal kind, ignoring case, while a bare code is accepted for any kind. For
     * example, ("Loomwing level: ab12 cd34", "duel") gives null, but ("ab12cd34", "duel") gives
     * "AB12CD34". The parse functions also use it to require canonical stored ids.
     */
    internal fun normalizeCode(input: String, kind: String? = null): String? {
        /**
         * The pattern is anchored at both ends, so surrounding whitespace must go before matching.
         */
        val match = codePattern.matchEntire(input.trim()) ?: return null
        /**
         * Empty when the input had no prefix, which skips the kind check below.
         */
        val label = match.groupValues[1]
        if (kind != null && label.isNotEmpty() && !label.equals(kind, ignoreCase = true)) return null
        return buildString {
            match.groupValues[2].forEach { character ->
                if (!character.isWhitespace()) append(character)
            }
        }.uppercase(Locale.ROOT)
    }

    /** Each character is drawn uniformly from [ALPHABET] by `SecureRandom.nextInt(bound)`. */
    internal fun randomCode(): String = buildString(8) {
        // Eight draws from 36 symbols give 36^8 possible codes.
        repeat(8) { append(ALPHABET[random.nextInt(ALPHABET.length)]) }
    }

    /**
     * Passes no kind, so a labelled code of either kind is accepted by every caller.
     */
    private fun requireCode(input: String) =
        normalizeCode(input) ?: throw IllegalArgumentException(
            "Enter an eight-character share code.",
        )

    /**
     * Rejects blank ids, ids containing a slash, and the reserved "." and "..", all of which
     * Firestore treats as path syntax. Otherwise returns the input unchanged.
     */
    internal fun documentId(input: String): String {
        require(
            input.isNotBlank() && '/' !in input && input != "." && input != "..",
        ) { "Invalid account or invitation." }
        return input
    }

    /**
     * Makes no network call. FirebaseApp.getInstance throws IllegalStateException when no app with
     * this name is initialized, and that case maps to null, the same as being signed out.
     */
    fun uid(): String? = try {
        FirebaseAuth.getInstance(FirebaseApp.getInstance(APP)).currentUser?.uid
    } catch (_: IllegalStateException) {
        null
    }

    /**
     * Unlike uid(), this lets the missing-app exception propagate. The age gate is read from the
     * server on every social call. Calls with requireSocial false skip it: friends, displayName,
     * the retire functions and deleteMyOnlineData.
     */
    internal suspend fun session(requireSocial: Boolean = true): Session {
        val app = FirebaseApp.getInstance(APP)
        val auth = FirebaseAuth.getInstance(app)
        val uid = auth.currentUser?.uid
            ?: throw IllegalStateException("Open Soltazo ID to connect your account.")
        val db = FirebaseFirestore.getInstance(app)
        val session = Session(auth, db, uid)
        if (requireSocial) {
            // A missing document or field gives a null band, which fails the check.
            val band = session.get(
                db.document("players/$uid/private/account"),
            ).getString("ageBand")
            check(band == "teen" || band == "adult") {
                "Social sharing is available for ages 13 and up."
            }
        }
        return session
    }

    /**
     * Friend documents are ordered by id, so the last returned friend uid works as the next after
     * key. Each friend's player document is then fetched concurrently. Friends without a non-blank
     * displayName and tag are dropped, so the result can be shorter than the query.
     */
    suspend fun friends(after: String? = null): List<FriendSummary> = coroutineScope {
        val s = session(requireSocial = false)
        val friends = s.list(
            s.db.collection("players/${s.uid}/friends")
                .orderBy(FieldPath.documentId())
                .let { query ->
                    if (after == null) query else query.startAfter(documentId(after))
                },
        )
        // Inside coroutineScope, one failed fetch cancels the others and its exception propagates.
        val documents = friends.map { friend ->
            async { s.get(s.db.collection("players").document(friend.id)) }
        }.awaitAll()
        documents.zip(friends).mapNotNull { (document, friend) ->
            val uid = document.id
            val name = document.getString("displayName")?.takeIf(String::isNotBlank)
                ?: return@mapNotNull null
            val tag = document.getString("tag")?.takeIf(String::isNotBlank) ?: return@mapNotNull null
            FriendSummary(uid, name, document.getString("avatar"), tag, document.getLong("soltazoXp") ?: 0, friend.getDate("since"))
        }
    }

    /**
     * Falls back to "Player" when the player document is missing or the name is blank. Friendship
     * is not checked.
     */
    suspend fun displayName(uid: String): String {
        val s = session(requireSocial = false)
        return s.get(s.db.collection("players").document(documentId(uid)))
            .getString("displayName")
            ?.takeIf(String::isNotBlank)
            ?: "Player"
    }

    /**
     * Makes up to eight attempts. Each draws a fresh code, reads the target in a transaction,
     * writes fields only if no document exists, and runs afterCreate in the same transaction so
     * companion writes commit atomically with the share. Returns the first code that commits.
     */
    private suspend fun createWithCode(
        s: Session,
        collection: String,
        fields: Map<String, Any?>,
        afterCreate: Transaction.(DocumentReference) -> Unit = {},
    ): String {
        repeat(8) {
            val code = randomCode()
            val reference = s.db.collection(collection).document(code)
            try {
                s.transaction { transaction ->
                    val existing = try {
                        transaction[reference]
                    } catch (error: FirebaseFirestoreException) {
                        if (error.code == FirebaseFirestoreException.Code.PERMISSION_DENIED) {
                            // An unreadable document counts as a taken code; try another one.
                            throw CodeTaken()
                        }
                        throw error
                    }
                    if (existing.exists()) throw CodeTaken()
                    transaction.set(reference, fields)
                    transaction.afterCreate(reference)
                }
                return code
            } catch (error: Exception) {
                // CodeTaken may arrive wrapped as a cause by the transaction task, so the whole
                // cause chain is searched. Any other failure is rethrown at once and ends the
                // loop.
                if (generateSequence<Throwable>(error) { it.cause }.none { it is CodeTaken }) throw error
            }
        }
        // Reached only after all eight attempts hit taken codes.
        throw IllegalStateException("Could not start sharing. Please try again.")
    }

    // -- levels ------------------------------------------------------------------------------

    suspend fun publish(
        design: Design,
        isPublic: Boolean,
        owner: String,
        friendUid: String? = null,
    ): SharedLevel {
        // Encoding and then decoding means only a design that round-trips through Maker is shared.
        // The decoded copy supplies the stored title and the returned level.
        val payload = Maker.encode(design)
        val checked = Maker.decode(payload) ?: throw IllegalArgumentException(
            "Finish a playable loom before sharing.",
        )
        val s = session()
        // The stored owner is always s.uid, so a stale owner argument is refused here.
        check(s.uid == owner) { "Your Soltazo ID changed. Please try again." }
        // A friend invite needs a private level and a different uid, which documentId also
        // validates. The invite is written by afterCreate in the same transaction and takes the
        // new code from reference.id.
        if (friendUid != null) {
            require(!isPublic && documentId(friendUid) != owner)
        }
        val code = createWithCode(
            s,
            "loomwingLevels",
            mapOf(
                "owner" to s.uid,
                "payload" to payload,
                "title" to checked.name,
                "public" to isPublic,
                "createdAt" to FieldValue.serverTimestamp(),
            ),
        ) { reference ->
            if (friendUid != null) {
                set(
                    s.db.collection("loomwingInvites").document(),
                    mapOf(
                        "from" to owner,
                        "to" to friendUid,
                        "kind" to "level",
                        "code" to reference.id,
                        "createdAt" to FieldValue.serverTimestamp(),
                    ),
                )
            }
        }
        return SharedLevel(code, owner, checked, isPublic)
    }

    /**
     * Null covers missing, retired or malformed documents. Malformed input codes throw instead.
     */
    suspend fun level(code: String): SharedLevel? {
        val s = session()
        return parseLevel(s.get(s.level(requireCode(code))))
    }

    /**
     * Wraps the last snapshot of a page. startAfter resumes after that snapshot's place in the
     * createdAt ordering.
     */
    class Cursor(internal val doc: DocumentSnapshot)

    /**
     * next is null when no further page is expected.
     */
    data class Page<T>(val items: List<T>, val next: Cursor?)

    /**
     * Newest first by the server timestamp. Firestore leaves documents without createdAt out of
     * such an ordering.
     */
    private fun Query.newest() = orderBy("createdAt", Query.Direction.DESCENDING)

    internal fun pageQuery(query: Query, after: Cursor?): Query {
        val ordered = query.newest()
        return if (after == null) ordered else ordered.startAfter(after.doc)
    }

    /**
     * The cursor comes from the raw documents, not the parsed items. For example, 12 documents
     * with 2 unparseable give 10 items and still a cursor.
     */
    internal fun <T> page(docs: List<DocumentSnapshot>, parse: (DocumentSnapshot) -> T?): Page<T> =
        Page(docs.mapNotNull(parse), if (docs.size == PAGE_SIZE) Cursor(docs.last()) else null)

    /**
     * With mine, lists the user's own levels, private ones included. Otherwise lists public levels
     * from every owner.
     */
    suspend fun levels(mine: Boolean, after: Cursor? = null): Page<SharedLevel> {
        val s = session()
        val base = s.db.collection("loomwingLevels").let {
            if (mine) it.whereEqualTo("owner", s.uid) else it.whereEqualTo("public", true)
        }
        val docs = s.list(pageQuery(base, after), PAGE_SIZE.toLong())
        return page(docs, ::parseLevel)
    }

    /**
     * The transaction re-reads the level, so the ownership check and the update see the same
     * version. An unchanged flag writes nothing.
     */
    suspend fun setPublic(code: String, isPublic: Boolean) {
        val s = session()
        val reference = s.level(requireCode(code))
        s.transaction { transaction ->
            val level = parseLevel(transaction[reference])
                ?: throw IllegalStateException("This loom is unavailable.")
            if (level.owner != s.uid) {
                throw IllegalStateException("Only the creator can change sharing.")
            }
            if (level.public != isPublic) {
                transaction.update(reference, "public", isPublic)
            }
        }
    }

    /** The only fields left on a retired share; `set` drops everything else, including the payload. */
    internal fun retirementFields(level: Boolean): Map<String, Boolean> =
        if (level) mapOf("retired" to true, "public" to false) else mapOf("retired" to true)

    /**
     * Replaces the whole document with the retirement fields. A missing or already retired
     * document returns without writing, so repeat calls do nothing. A level may be retired only by
     * its owner, a duel by its owner or its recipient.
     */
    internal suspend fun retire(
        s: Session,
        reference: DocumentReference,
        isLevel: Boolean,
    ) {
        s.transaction { transaction ->
            val snapshot = transaction[reference]
            if (!snapshot.exists() || snapshot.getBoolean("retired") == true) return@transaction
            val allowed = snapshot.getString("owner") == s.uid ||
                !isLevel && snapshot.getString("recipient") == s.uid
            if (!allowed) throw IllegalStateException("You cannot retire another player's share.")
            val fields = retirementFields(isLevel)
            transaction.set(reference, fields)
        }
    }

    suspend fun retireLevel(code: String) {
        val s = session(requireSocial = false)
        retire(s, s.level(requireCode(code)), true)
    }

    suspend fun retireDuel(code: String) {
        val s = session(requireSocial = false)
        retire(s, s.duel(requireCode(code)), false)
    }

    /**
     * Drains, in order: owned levels, duels as owner and then as recipient, this uid's runs and
     * duel results across all shares through collection groups, and invites sent and then
     * received. A failure part way leaves earlier deletions in place.
     */
    suspend fun deleteMyOnlineData() {
        val s = session(requireSocial = false)
        drain(
            s,
            s.db.collection("loomwingLevels").whereEqualTo("owner", s.uid),
        ) { docs -> s.deletePage(docs) }
        listOf("owner", "recipient").forEach { field ->
            drain(
                s,
                s.db.collection("loomwingDuels").whereEqualTo(field, s.uid),
            ) { docs -> s.deletePage(docs) }
        }
        listOf(RUNS, RESULTS).forEach { collection ->
            drain(s, s.db.collectionGroup(collection).whereEqualTo("uid", s.uid)) { docs -> s.deletePage(docs) }
        }
        listOf("from", "to").forEach { field ->
            drain(
                s,
                s.db.collection("loomwingInvites").whereEqualTo(field, s.uid),
            ) { docs -> s.deletePage(docs) }
        }
        // Fails the call if the user changed after the last batch.
        s.checkIdentity()
    }

    /** Processes the query's results page by page until it comes back empty. */
    private suspend fun drain(
        s: Session,
        query: Query,
        delete: suspend (List<DocumentSnapshot>) -> Unit,
    ) {
        while (true) {
            val docs = s.list(query)
            if (docs.isEmpty()) return
            delete(docs)
        }
    }

    /**
     * Validates kind, recipient and code before opening a session. The shared document must exist,
     * be unretired and be owned by the caller. A duel must also be pending and either open, with
     * recipient "", or already addressed to this friend. A pending duel with recipient "" passes,
     * but one naming another uid fails.
     */
    suspend fun invite(friendUid: String, kind: String, code: String) {
        require(kind == "level" || kind == "duel") { "Invalid invitation type." }
        val recipient = documentId(friendUid)
        val shareCode = requireCode(code)
        val s = session()
        require(s.uid != recipient) { "Choose a friend." }
        // The auto id is generated locally outside the transaction, so a retried run writes the
        // same invite document.
        val reference = s.db.collection("loomwingInvites").document()
        val source = if (kind == "level") s.level(shareCode) else s.duel(shareCode)
        s.transaction { transaction ->
            val sharedDoc = transaction[source]
            check(
                sharedDoc.exists() &&
                    sharedDoc.getBoolean("retired") != true &&
                    sharedDoc.getString("owner") == s.uid,
            ) { "Share a loom or duel you created." }
            if (kind == "duel") {
                val status = sharedDoc.getString("status")
                val existing = sharedDoc.getString("recipient")
                // A missing recipient field gives null, which is not in the list and fails.
                check(existing in listOf("", recipient)) {
                    "This duel belongs to another recipient."
                }
                check(status == "pending") {
                    "This duel is no longer awaiting acceptance."
                }
            }
            transaction.set(
                reference,
                mapOf(
                    "from" to s.uid,
                    "to" to recipient,
                    "kind" to kind,
                    "code" to shareCode,
                    "createdAt" to FieldValue.serverTimestamp(),
                ),
            )
        }
    }

    /**
     * Lists invitations addressed to the user, newest first. Any invite whose sender's player
     * document no longer exists is dropped, with one concurrent server read per invite. The cursor
     * still comes from the raw documents.
     */
    suspend fun invites(after: Cursor? = null): Page<SocialInvite> = coroutineScope {
        val s = session()
        val docs = s.list(
            pageQuery(s.db.collection("loomwingInvites").whereEqualTo("to", s.uid), after),
            PAGE_SIZE.toLong(),
        )
        docs.mapNotNull { document ->
            val invite = parseInvite(document) ?: return@mapNotNull null
            async { invite.takeIf { s.get(s.db.collection("players").document(invite.from)).exists() } }
        }.awaitAll().filterNotNull().let { Page(it, if (docs.size == PAGE_SIZE) Cursor(docs.last()) else null) }
    }

    /**
     * Either the sender or the recipient may delete the invite. A missing invite is ignored.
     */
    suspend fun dismissInvite(id: String) {
        val s = session()
        val reference = s.invite(documentId(id))
        s.transaction { transaction ->
            val snapshot = transaction[reference]
            if (snapshot.exists()) {
                check(snapshot.getString("to") == s.uid || snapshot.getString("from") == s.uid) {
                    "Check failed."
                }
                transaction.delete(reference)
            }
        }
    }

    /**
     * Null when the player document or its tag is missing or blank.
     */
    suspend fun friendTag(uid: String): String? {
        val s = session()
        return s.get(s.db.collection("players").document(documentId(uid)))
            .getString("tag")
            ?.takeIf(String::isNotBlank)
    }

    /**
     * Only the current user's own friends subcollection is consulted.
     */
    suspend fun isFriend(uid: String): Boolean {
        val s = session()
        return s.get(s.db.document("players/${s.uid}/friends/${documentId(uid)}")).exists()
    }

    /**
     * With no friendUid the duel is open, with recipient "", and any eligible player may accept
     * it. A weeklyResult needs a weekly duel and a cleared, valid result, and it is stored as the
     * owner's RESULTS entry in the creating transaction.
     */
    suspend fun createDuel(
        duel: Weave,
        owner: String,
        friendUid: String? = null,
        weeklyResult: WeaveResult? = null,
    ): SharedDuel {
        val payload = GhostWeave.boardPayload(duel)
        val s = session()
        check(s.uid == owner) { "Your Soltazo ID changed. Please try again." }
        // documentId validates a given friend uid; otherwise the recipient is the empty string.
        val recipient = friendUid?.let(::documentId).orEmpty()
        require(recipient != s.uid) { "Choose a friend." }
        if (weeklyResult != null) {
            require(duel.weeklyIndex != null && weeklyResult.cleared && validResult(weeklyResult))
        }
        // Created once, outside the retry loop, so every attempt writes the same invite id.
        val invitation = if (friendUid != null) s.db.collection("loomwingInvites").document() else null
        val code = createWithCode(
            s,
            "loomwingDuels",
            mapOf(
                "owner" to s.uid,
                "recipient" to recipient,
                "payload" to payload,
                "status" to "pending",
                "createdAt" to FieldValue.serverTimestamp(),
            ),
        ) { reference ->
            if (invitation != null) {
                set(
                    invitation,
                    mapOf(
                        "from" to s.uid,
                        "to" to recipient,
                        "kind" to "duel",
                        "code" to reference.id,
                        "createdAt" to FieldValue.serverTimestamp(),
                    ),
                )
            }
            if (weeklyResult != null) {
                set(reference.collection(RESULTS).document(s.uid), resultFields(s.uid, weeklyResult))
            }
        }
        return SharedDuel(code, s.uid, recipient, duel)
    }

    suspend fun duel(code: String): SharedDuel? {
        val s = session()
        return parseDuel(s.get(s.duel(requireCode(code))))
    }

    /**
     * Runs the owned and received queries concurrently from the same cursor and concatenates them,
     * owned first. The parse filter keeps only duels in which the user is the owner or the
     * recipient.
     */
    suspend fun myDuels(after: Cursor? = null): Page<SharedDuel> = coroutineScope {
        val s = session()
        val owned = async {
            s.list(pageQuery(s.db.collection("loomwingDuels").whereEqualTo("owner", s.uid), after))
        }
        val received = async {
            s.list(pageQuery(s.db.collection("loomwingDuels").whereEqualTo("recipient", s.uid), after))
        }
        val docs = owned.await() + received.await()
        page(docs) { parseDuel(it)?.takeIf { duel -> duel.owner == s.uid || duel.recipient == s.uid } }
    }

    /**
     * Declined duels fail. The owner, or a recipient who already accepted, gets the duel back
     * unchanged. Anyone else needs a pending duel that is open or addressed to them. For example,
     * an open pending duel gets recipient set to the caller and status set to accepted, and the
     * returned copy shows both.
     */
    suspend fun acceptDuel(code: String): SharedDuel {
        val s = session()
        val reference = s.duel(requireCode(code))
        return s.transaction { transaction ->
            var duel = parseDuel(transaction[reference])
                ?: throw IllegalStateException("This duel is unavailable.")
            check(duel.status != "declined") { "This duel was declined." }
            if (duel.owner != s.uid && !(duel.recipient == s.uid && duel.status == "accepted")) {
                check(
                    duel.status == "pending" &&
                        (duel.recipient == s.uid || duel.recipient.isEmpty()),
                ) { "This duel already has a recipient." }
                val updates = buildMap {
                    if (duel.recipient.isEmpty()) put("recipient", s.uid)
                    put("status", "accepted")
                }
                // A map of size one means the recipient was already the caller, so only status
                // changes.
                if (updates.size == 1) {
                    transaction.update(reference, "status", "accepted")
                } else {
                    transaction.update(reference, updates)
                }
                duel = duel.copy(recipient = s.uid, status = "accepted")
            }
            duel
        }
    }

    /**
     * Only the named recipient, never the owner, may decline, so open duels with an empty
     * recipient cannot be declined. Declining an already declined duel writes nothing, and an
     * accepted duel fails.
     */
    suspend fun declineDuel(code: String) {
        val s = session()
        val reference = s.duel(requireCode(code))
        s.transaction { transaction ->
            val duel = parseDuel(transaction[reference])
                ?: throw IllegalStateException("This duel is unavailable.")
            check(duel.recipient == s.uid && duel.owner != s.uid) {
                "Only the invited player can decline."
            }
            check(duel.status in listOf("pending", "declined")) {
                "This duel was already accepted."
            }
            if (duel.status == "pending") {
                transaction.update(reference, "status", "declined")
            }
        }
    }

    /**
     * Results are ordered by document id, which parseRun requires to equal the player uid.
     * afterUid is therefore the last uid of the previous page. Unparseable runs are dropped, so a
     * page may be short.
     */
    private suspend fun resultPage(
        s: Session,
        query: Query,
        afterUid: String?,
    ): List<SocialRun> {
        val ordered = query.orderBy(FieldPath.documentId())
        val page = if (afterUid == null) ordered else ordered.startAfter(documentId(afterUid))
        return s.list(page, PAGE_SIZE.toLong()).mapNotNull { it.parseRun() }
    }

    suspend fun runs(code: String, afterUid: String? = null): List<SocialRun> {
        val s = session()
        return resultPage(s, s.level(requireCode(code)).collection(RUNS), afterUid)
    }

    suspend fun duelResults(code: String, afterUid: String? = null): List<SocialRun> {
        val s = session()
        return resultPage(s, s.duel(requireCode(code)).collection(RESULTS), afterUid)
    }

    /**
     * One document per player, keyed by uid. It is rewritten whenever the stored run is missing,
     * unparseable or differs from the result, and an identical result skips the write.
     */
    suspend fun recordLevel(code: String, uid: String, result: WeaveResult) {
        require(validResult(result)) { "Invalid completed run." }
        val s = session()
        check(s.uid == uid) { "Your Soltazo ID changed during the run." }
        val reference = s.level(requireCode(code)).collection(RUNS).document(s.uid)
        s.transaction { transaction ->
            val existing = transaction[reference].parseRun()
            if (existing?.result != result) {
                transaction.set(reference, resultFields(s.uid, result))
            }
        }
    }

    /**
     * The first stored result wins. Recording the same result again returns normally, while a
     * different or unparseable stored result makes the transaction return false.
     */
    suspend fun recordDuel(code: String, uid: String, result: WeaveResult) {
        require(validResult(result)) { "Invalid completed duel." }
        val s = session()
        check(s.uid == uid) { "Your Soltazo ID changed during the duel." }
        val reference = s.duel(requireCode(code)).collection(RESULTS).document(s.uid)
        val winner = s.transaction { transaction ->
            val existing = transaction[reference]
            if (!existing.exists()) {
                transaction.set(reference, resultFields(s.uid, result))
                true
            } else {
                existing.parseRun()?.result == result
            }
        }
        // A different result already stored for this player is a conflict, not overwritten.
        if (!winner) throw DuelResultConflictException()
    }

    /**
     * Inclusive ranges. parseRun applies the same ranges to stored Long values before narrowing
     * them to Int.
     */
    internal fun validResult(result: WeaveResult) =
        result.ms in 0..GhostWeave.MAX_MS &&
            result.score in 0..GhostWeave.MAX_SCORE &&
            result.progress in 0..100

    /**
     * pending is valid even with an empty recipient. accepted and declined need a non-blank
     * recipient, so ("accepted", "") is false.
     */
    internal fun validDuelStatus(status: String, recipient: String) =
        status == "pending" || (
            recipient.isNotBlank() &&
                status in listOf("accepted", "declined")
            )

    /**
     * uid is stored as a field so parseRun can match it against the document id and the
     * collection-group deletion query can find it.
     */
    private fun resultFields(uid: String, result: WeaveResult) = mapOf(
        "uid" to uid,
        "ms" to result.ms,
        "score" to result.score,
        "progress" to result.progress,
        "cleared" to result.cleared,
        "updatedAt" to FieldValue.serverTimestamp(),
    )

    /**
     * Returns null for missing or retired documents, non-canonical ids, a blank owner, a missing
     * public flag, and payloads over 5471 characters or that Maker cannot decode.
     */
    private fun parseLevel(doc: DocumentSnapshot): SharedLevel? {
        if (!doc.exists() || doc.getBoolean("retired") == true) return null
        if (normalizeCode(doc.id) != doc.id) return null
        val owner = doc.getString("owner")?.takeIf(String::isNotBlank) ?: return null
        val payload = doc.getString("payload") ?: return null
        if (payload.length > 5471) return null
        val design = Maker.decode(payload) ?: return null
        val isPublic = doc.getBoolean("public") ?: return null
        return SharedLevel(doc.id, owner, design, isPublic)
    }

    /**
     * Like parseLevel, plus: the owner must differ from the recipient, the payload may be at most
     * 210 characters and must pass GhostWeave.readBoard, and the status must be valid for the
     * recipient.
     */
    internal fun parseDuel(doc: DocumentSnapshot): SharedDuel? {
        if (!doc.exists() || doc.getBoolean("retired") == true) return null
        if (normalizeCode(doc.id) != doc.id) return null
        val owner = doc.getString("owner")?.takeIf(String::isNotBlank) ?: return null
        val recipient = doc.getString("recipient") ?: return null
        if (owner == recipient) return null
        val payload = doc.getString("payload") ?: return null
        if (payload.length > 210) return null
        val duel = GhostWeave.readBoard(payload) ?: return null
        val status = doc.getString("status") ?: return null
        if (!validDuelStatus(status, recipient)) return null
        return SharedDuel(doc.id, owner, recipient, duel, status)
    }

    /**
     * Keeps only the level and duel kinds and codes already in canonical form.
     */
    internal fun parseInvite(doc: DocumentSnapshot): SocialInvite? {
        val from = doc.getString("from") ?: return null
        val to = doc.getString("to") ?: return null
        val kind = doc.getString("kind")?.takeIf { it == "level" || it == "duel" } ?: return null
        val code = doc.getString("code")?.takeIf { normalizeCode(it) == it } ?: return null
        return SocialInvite(doc.id, from, to, kind, code)
    }

    /**
     * Every stored field must be present and in range, and the uid field must equal the document
     * id.
     */
    private fun DocumentSnapshot.parseRun(): SocialRun? {
        if (!exists()) return null
        val uid = getString("uid")?.takeIf { it == id } ?: return null
        val ms = getLong("ms")?.takeIf { it in 0..GhostWeave.MAX_MS.toLong() } ?: return null
        val score = getLong("score")?.takeIf { it in 0..GhostWeave.MAX_SCORE.toLong() } ?: return null
        val progress = getLong("progress")?.takeIf { it in 0..100L } ?: return null
        val cleared = getBoolean("cleared") ?: return null
        // WeaveResult takes its arguments in the order cleared, ms, score, progress.
        val result = WeaveResult(cleared, ms.toInt(), score.toInt(), progress.toInt())
        return result.takeIf(::validResult)?.let { SocialRun(uid, it) }
    }
}
