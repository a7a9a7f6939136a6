/*
 * The Soltazo ID client of one game: signs the player in (as a guest, or with a Google account),
 * keeps the player's profile in [player], and reads and writes friends, rewards and settings in
 * the Firestore of its own Firebase app. Clubs, chat and account deletion are extension functions
 * in Clubs.kt that use [db], [gameId] and [requireUser].
 *
 * Documents used here:
 * players/{uid} (displayName, avatar, tag, soltazoXp, shareActivity), tags/{tag} (uid),
 * players/{uid}/friends/{uid} (since), friendRequests/{from}_{to} (from, to, createdAt),
 * players/{uid}/games/{gameId} (published fields, lastPlayed), players/{uid}/private/account
 * (ageBand), players/{uid}/achievements/{id} (unlockedAt, claimedAt), players/{uid}/inbox/{id},
 * games/{gameId}, achievements/{id}, broadcasts/{id} (claims under claims/{uid}), codes/{code}
 * (claims under claims/{uid}) and config/registry.
 */
package co.soltazo.id

import android.content.Context
import android.net.Uri
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.Date
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await
import org.json.JSONArray
import org.json.JSONObject

class SoltazoId private constructor(
    app: FirebaseApp,
    val gameId: String,
    private val analytics: ((String, Map<String, Any?>) -> Unit)?,
    private val logger: ((String, Throwable?) -> Unit)?,
) {
    val auth: FirebaseAuth = FirebaseAuth.getInstance(app)
    val db: FirebaseFirestore = FirebaseFirestore.getInstance(app)

    private val _player = MutableStateFlow<Player?>(null)

    /** The signed-in player; null until [ready] and after signing out. */
    val player: StateFlow<Player?> = _player.asStateFlow()

    internal val actions = ActionRegistry()

    /** Runs first in [deleteAccount], with the uid being deleted. */
    internal var beforeAccountDeletion: (suspend (String) -> Unit)? = null
        private set

    private val readyLock = Mutex()

    fun setBeforeAccountDeletion(block: suspend (String) -> Unit) {
        beforeAccountDeletion = block
    }

    // ── Session ──────────────────────────────────────────────────────────────

    /** Signs in as a guest when nobody is signed in, and returns the loaded player. */
    suspend fun ready(): Player = readyLock.withLock {
        val user = auth.currentUser ?: checkNotNull(auth.signInAnonymously().await().user)
        _player.value?.takeIf { it.uid == user.uid } ?: loadPlayer(user)
    }

    /** Reads the signed-in player again. */
    suspend fun reloadPlayer(): Player = readyLock.withLock {
        val user = auth.currentUser ?: checkNotNull(auth.signInAnonymously().await().user)
        loadPlayer(user)
    }

    fun requireUser(): FirebaseUser = checkNotNull(auth.currentUser) { "Not signed in to Soltazo ID." }

    /** Creates the player document (with a unique tag) on first use, and records this game as played. */
    private suspend fun loadPlayer(user: FirebaseUser): Player {
        val uid = user.uid
        val ref = db.document("players/$uid")
        var doc = ref.get().await()
        if (!doc.exists()) {
            var created = false
            while (!created) {
                val tag = SoltazoUtil.randomTag()
                created = db.runTransaction { tx ->
                    if (tx[db.document("tags/$tag")].exists()) false else {
                        tx.set(db.document("tags/$tag"), mapOf("uid" to uid))
                        tx.set(ref, mapOf(
                            "displayName" to SoltazoUtil.defaultDisplayName(tag),
                            "tag" to tag,
                            "soltazoXp" to 0L,
                            "shareActivity" to false,
                            "createdAt" to FieldValue.serverTimestamp(),
                        ))
                        true
                    }
                }.await()
            }
            doc = ref.get().await()
        }
        merge(db.document("players/$uid/games/$gameId"), mapOf(
            "lastPlayed" to FieldValue.serverTimestamp(),
            "updatedAt" to FieldValue.serverTimestamp(),
        ))
        unlockSoltazoAchievements(user)
        val tag = doc.getString("tag") ?: ""
        val player = Player(
            uid = uid,
            isGuest = user.isAnonymous,
            displayName = doc.getString("displayName") ?: SoltazoUtil.defaultDisplayName(tag),
            avatar = doc.getString("avatar"),
            tag = tag,
            soltazoXp = doc.getLong("soltazoXp") ?: 0L,
            shareActivity = doc.getBoolean("shareActivity") == true,
        )
        _player.value = player
        return player
    }

    /** Forgets the signed-in player, e.g. once the account is deleted. */
    internal fun resetState() {
        _player.value = null
        auth.signOut()
    }

    suspend fun signOut() {
        readyLock.withLock {
            auth.signOut()
            _player.value = null
        }
        track("id_signed_out")
    }

    /** Links the Google account to the guest, or signs in with it. */
    suspend fun signInWithGoogle(idToken: String): SignInResult {
        val credential = GoogleAuthProvider.getCredential(idToken, null)
        val current = auth.currentUser
        if (current != null && current.isAnonymous) {
            try {
                current.linkWithCredential(credential).await()
            } catch (_: FirebaseAuthUserCollisionException) {
                // The Google account already has its own Soltazo ID.
                return SignInResult.Conflict(current.uid, idToken)
            }
            track("id_linked")
            return SignInResult.Linked(reloadPlayer())
        }
        auth.signInWithCredential(credential).await()
        track("id_signed_in")
        return SignInResult.SignedIn(reloadPlayer())
    }

    /** USE_EXISTING switches to the Google account's ID, leaving the guest behind; STAY_GUEST keeps the guest. */
    suspend fun resolveConflict(conflict: SignInResult.Conflict, choice: ConflictChoice): Player = when (choice) {
        ConflictChoice.USE_EXISTING -> {
            auth.signInWithCredential(GoogleAuthProvider.getCredential(conflict.idToken, null)).await()
            track("id_signed_in")
            reloadPlayer()
        }
        ConflictChoice.STAY_GUEST -> ready()
    }

    // ── Profile ──────────────────────────────────────────────────────────────

    /** A player's public profile, or null when there is no such player. */
    suspend fun publicProfile(uid: String): FriendSummary? {
        val doc = db.document("players/$uid").get().await()
        if (!doc.exists()) return null
        return publicProfile(uid, null, doc)
    }

    /** A friend's public profile; a missing player gets the default name. */
    suspend fun publicProfile(uid: String, since: Date?): FriendSummary =
        publicProfile(uid, since, db.document("players/$uid").get().await())

    private fun publicProfile(uid: String, since: Date?, doc: DocumentSnapshot): FriendSummary {
        val tag = doc.getString("tag") ?: ""
        return FriendSummary(
            uid = uid,
            displayName = doc.getString("displayName") ?: SoltazoUtil.defaultDisplayName(tag),
            avatar = doc.getString("avatar"),
            tag = tag,
            soltazoXp = doc.getLong("soltazoXp") ?: 0L,
            since = since,
        )
    }

    /** Changes the given fields of the profile; null leaves a field as it is. */
    suspend fun updateProfile(displayName: String? = null, avatar: String? = null) {
        val fields = mutableMapOf<String, Any>("updatedAt" to FieldValue.serverTimestamp())
        displayName?.trim()?.take(24)?.takeIf { it.isNotEmpty() }?.let { fields["displayName"] = it }
        avatar?.let { fields["avatar"] = it }
        db.document("players/${requireUser().uid}").update(fields).await()
        reloadPlayer()
    }

    /** Whether friends may see this player's game activity. */
    suspend fun setShareActivity(share: Boolean) {
        db.document("players/${requireUser().uid}").update(
            mapOf("shareActivity" to share, "updatedAt" to FieldValue.serverTimestamp()),
        ).await()
        reloadPlayer()
    }

    suspend fun getAgeBand(): AgeBand =
        AgeBand.fromWire(db.document("players/${requireUser().uid}/private/account").get().await().getString("ageBand"))

    suspend fun setAgeBand(band: AgeBand) {
        merge(db.document("players/${requireUser().uid}/private/account"), mapOf(
            "ageBand" to band.wire,
            "updatedAt" to FieldValue.serverTimestamp(),
        ))
    }

    /** Writes the player's public fields for this game, seen by friends as their activity. */
    suspend fun publish(fields: Map<String, Any>) {
        val uid = ready().uid
        merge(db.document("players/$uid/games/$gameId"), fields + mapOf(
            "lastPlayed" to FieldValue.serverTimestamp(),
            "updatedAt" to FieldValue.serverTimestamp(),
        ))
    }

    // ── Games ────────────────────────────────────────────────────────────────

    suspend fun game(gameId: String = this.gameId): GameConfig? {
        val doc = db.document("games/$gameId").get().await()
        return if (doc.exists()) toGameConfig(doc) else null
    }

    /** The other active Soltazo games. */
    suspend fun otherGames(): List<GameConfig> =
        db.collection("games").whereEqualTo("status", "active").get().await().documents
            .filter { it.id != gameId }
            .map { toGameConfig(it) }

    /** Shared settings of Soltazo ID, e.g. "soltazoLevelXp" and "hubUrl". */
    suspend fun registry(): Map<String, Any?> = db.document("config/registry").get().await().data ?: emptyMap()

    /** A feature of this game; features the game does not configure are on. */
    suspend fun isEnabled(feature: String): Boolean = game()?.features?.get(feature) ?: true

    /** Whether this game accepts rewards of the reward's type. */
    suspend fun acceptsReward(reward: Reward): Boolean = game()?.rewardTypes?.contains(reward.type) ?: true

    /** The hub page for this game, or null when none is configured. */
    suspend fun hubUrl(): String? {
        val base = (registry()["hubUrl"] as? String)?.takeIf { it.startsWith("https://") } ?: return null
        return Uri.parse(base).buildUpon().appendQueryParameter("game", gameId).build().toString()
    }

    @Suppress("UNCHECKED_CAST")
    private fun toGameConfig(doc: DocumentSnapshot): GameConfig {
        val raw = doc.data ?: emptyMap()
        return GameConfig(
            id = doc.id,
            name = doc.getString("name") ?: doc.id,
            status = doc.getString("status") ?: "",
            features = (raw["features"] as? Map<*, *>)?.entries
                ?.filter { it.key is String && it.value is Boolean }
                ?.associate { it.key as String to it.value as Boolean } ?: emptyMap(),
            publicFields = (raw["publicFields"] as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
            rewardTypes = (raw["rewardTypes"] as? List<*>)?.filterIsInstance<String>(),
            raw = raw,
        )
    }

    // ── Friends ──────────────────────────────────────────────────────────────

    suspend fun friends(): List<FriendSummary> =
        db.collection("players/${requireUser().uid}/friends").get().await().documents.map { toFriendSummary(it) }

    /** (incoming, outgoing) friend requests. */
    suspend fun friendRequests(): Pair<List<FriendRequest>, List<FriendRequest>> {
        val uid = requireUser().uid
        return incomingFriendRequests(uid) to outgoingFriendRequests(uid)
    }

    /** Friend requests whose [field] ("from" or "to") is [uid], with the other side's profile. */
    internal suspend fun loadFriendRequests(uid: String, field: String): List<FriendRequest> =
        db.collection("friendRequests").whereEqualTo(field, uid).get().await().documents.map { d ->
            val from = d.getString("from") ?: ""
            val to = d.getString("to") ?: ""
            FriendRequest(d.id, from, to, d.getTimestamp("createdAt")?.toDate(), publicProfile(if (field == "to") from else to))
        }

    /** Sends a friend request by tag; a request from that player already waiting is accepted instead. */
    suspend fun addFriend(tag: String): AddFriendStatus {
        val uid = requireUser().uid
        if (!isEnabled("friends")) return AddFriendStatus.NOT_ALLOWED
        val band = getAgeBand()
        if (band != AgeBand.TEEN && band != AgeBand.ADULT) return AddFriendStatus.NOT_ALLOWED
        val clean = SoltazoUtil.normalizeTag(tag)
        if (!SoltazoUtil.isValidTag(clean)) return AddFriendStatus.NOT_FOUND
        val other = db.document("tags/$clean").get().await().getString("uid") ?: return AddFriendStatus.NOT_FOUND
        if (other == uid) return AddFriendStatus.SELF
        if (db.document("players/$uid/friends/$other").get().await().exists()) return AddFriendStatus.ALREADY_FRIENDS
        return try {
            if (db.document("friendRequests/${other}_$uid").get().await().exists()) {
                acceptFriend(other)
                AddFriendStatus.ACCEPTED
            } else {
                db.document("friendRequests/${uid}_$other").set(mapOf(
                    "from" to uid,
                    "to" to other,
                    "createdAt" to FieldValue.serverTimestamp(),
                )).await()
                track("friend_requested")
                AddFriendStatus.SENT
            }
        } catch (e: FirebaseFirestoreException) {
            if (e.code == FirebaseFirestoreException.Code.PERMISSION_DENIED) AddFriendStatus.NOT_ALLOWED else throw e
        }
    }

    /** Accepts the request from [fromUid]: both become friends and the requests between them go. */
    suspend fun acceptFriend(fromUid: String) {
        val uid = requireUser().uid
        val request = db.document("friendRequests/${fromUid}_$uid")
        if (!request.get().await().exists()) return
        db.batch().apply {
            set(db.document("players/$uid/friends/$fromUid"), mapOf("since" to FieldValue.serverTimestamp()))
            set(db.document("players/$fromUid/friends/$uid"), mapOf("since" to FieldValue.serverTimestamp()))
            delete(request)
            delete(db.document("friendRequests/${uid}_$fromUid"))
        }.commit().await()
        track("friend_added")
        unlockSoltazoAchievements(requireUser())
    }

    suspend fun declineFriend(fromUid: String) {
        db.document("friendRequests/${fromUid}_${requireUser().uid}").delete().await()
    }

    suspend fun cancelFriendRequest(toUid: String) {
        db.document("friendRequests/${requireUser().uid}_$toUid").delete().await()
    }

    suspend fun removeFriend(uid: String) {
        val me = requireUser().uid
        db.batch().apply {
            delete(db.document("players/$me/friends/$uid"))
            delete(db.document("players/$uid/friends/$me"))
        }.commit().await()
    }

    /** What friends who share their activity last did in [games], most recent first. */
    suspend fun friendActivity(games: List<String>): List<FriendActivity> {
        val out = mutableListOf<FriendActivity>()
        for (friend in friends()) {
            if (db.document("players/${friend.uid}").get().await().getBoolean("shareActivity") != true) continue
            for (gid in games) loadFriendActivity(friend, gid)?.let { out += it }
        }
        return out.sortedWith(FriendActivityByLastPlayed())
    }

    // ── Achievements ─────────────────────────────────────────────────────────

    /** This game's achievements and the Soltazo-wide ones, with the player's progress. */
    suspend fun achievements(): List<AchievementState> {
        val uid = requireUser().uid
        val defs = db.collection("achievements").whereEqualTo("gameId", gameId).get().await().documents +
            SOLTAZO_ACHIEVEMENTS.map { db.document("achievements/$it").get().await() }.filter { it.exists() }
        return defs.map { def ->
            val state = db.document("players/$uid/achievements/${def.id}").get().await()
            AchievementState(
                id = def.id,
                gameId = def.getString("gameId") ?: gameId,
                title = def.getString("title") ?: def.id,
                description = def.getString("description"),
                xp = def.getLong("xp") ?: 0L,
                reward = Reward.fromMap(def.get("reward") as? Map<*, *>),
                unlockedAt = state.getTimestamp("unlockedAt")?.toDate(),
                claimedAt = state.getTimestamp("claimedAt")?.toDate(),
            )
        }
    }

    /** Claims an unlocked achievement: adds its XP and grants its reward; null when not claimable. */
    suspend fun claimAchievement(id: String): ClaimedAchievement? {
        val uid = requireUser().uid
        val def = db.document("achievements/$id").get().await()
        if (!def.exists()) return null
        val xp = def.getLong("xp") ?: 0L
        val reward = Reward.fromMap(def.get("reward") as? Map<*, *>)
        if (reward != null && (!actions.has("grant_reward") || !acceptsReward(reward))) return null
        val state = db.document("players/$uid/achievements/$id")
        val claimed = db.runTransaction { tx ->
            val snap = tx[state]
            if (snap.getTimestamp("unlockedAt") == null || snap.getTimestamp("claimedAt") != null) false else {
                tx.update(state, "claimedAt", FieldValue.serverTimestamp())
                tx.update(db.document("players/$uid"), "soltazoXp", FieldValue.increment(xp))
                true
            }
        }.await()
        if (!claimed) return null
        if (reward != null) grant(reward) { state.update("claimedAt", null).await() }
        track("achievement_claimed", mapOf("id" to id))
        reloadPlayer()
        return ClaimedAchievement(xp, reward)
    }

    /** Marks the Soltazo-wide achievements the player has reached as unlocked. */
    private suspend fun unlockSoltazoAchievements(user: FirebaseUser) {
        val uid = user.uid
        val games = db.collection("players/$uid/games").get().await().size()
        val reached = mapOf(
            "linked-id" to !user.isAnonymous,
            "first-friend" to !db.collection("players/$uid/friends").limit(1).get().await().isEmpty,
            "two-games" to (games >= 2),
            "three-games" to (games >= 3),
        )
        for (id in SOLTAZO_ACHIEVEMENTS) {
            if (reached[id] != true) continue
            val ref = db.document("players/$uid/achievements/$id")
            if (ref.get().await().getTimestamp("unlockedAt") == null) {
                merge(ref, mapOf("unlockedAt" to FieldValue.serverTimestamp()))
            }
        }
    }

    // ── Inbox, broadcasts and codes ──────────────────────────────────────────

    /** The player's messages for this game or for every game, newest first. */
    suspend fun inbox(): List<InboxMessage> =
        db.collection("players/${requireUser().uid}/inbox").get().await().documents
            .filter { (it.getString("gameId") ?: gameId) == gameId }
            .map { d ->
                InboxMessage(
                    id = d.id,
                    title = d.getString("title") ?: "",
                    body = d.getString("body"),
                    reward = Reward.fromMap(d.get("reward") as? Map<*, *>),
                    createdAt = d.getTimestamp("createdAt")?.toDate(),
                    readAt = d.getTimestamp("readAt")?.toDate(),
                    claimedAt = d.getTimestamp("claimedAt")?.toDate(),
                    raw = d.data ?: emptyMap(),
                )
            }
            .sortedWith(InboxByCreatedAtDesc())

    suspend fun markRead(id: String) {
        val ref = db.document("players/${requireUser().uid}/inbox/$id")
        if (ref.get().await().getTimestamp("readAt") == null) ref.update("readAt", FieldValue.serverTimestamp()).await()
    }

    /** Grants a message's reward once; null when there is nothing to claim. */
    suspend fun claimMessage(id: String): Reward? {
        val ref = db.document("players/${requireUser().uid}/inbox/$id")
        val reward = Reward.fromMap(ref.get().await().get("reward") as? Map<*, *>) ?: return null
        if (!actions.has("grant_reward") || !acceptsReward(reward)) return null
        val claimed = db.runTransaction { tx ->
            val snap = tx[ref]
            if (!snap.exists() || snap.getTimestamp("claimedAt") != null) false else {
                tx.update(ref, "claimedAt", FieldValue.serverTimestamp(), "readAt", snap.getTimestamp("readAt") ?: FieldValue.serverTimestamp())
                true
            }
        }.await()
        if (!claimed) return null
        grant(reward) { ref.update("claimedAt", null).await() }
        track("message_claimed", mapOf("id" to id))
        return reward
    }

    /** Broadcasts to this game, with whether the player has claimed each. */
    suspend fun broadcasts(): List<Broadcast> {
        val uid = requireUser().uid
        return db.collection("broadcasts").whereEqualTo("gameId", gameId).get().await().documents
            .map { d ->
                Broadcast(
                    id = d.id,
                    title = d.getString("title") ?: "",
                    body = d.getString("body"),
                    reward = Reward.fromMap(d.get("reward") as? Map<*, *>),
                    claimed = db.document("broadcasts/${d.id}/claims/$uid").get().await().exists(),
                    raw = d.data ?: emptyMap(),
                )
            }
    }

    /** Grants a broadcast's reward once per player; null when there is nothing to claim. */
    suspend fun claimBroadcast(id: String): Reward? {
        val uid = requireUser().uid
        val doc = db.document("broadcasts/$id").get().await()
        if (!doc.exists() || doc.getString("gameId") != gameId) return null
        val reward = Reward.fromMap(doc.get("reward") as? Map<*, *>) ?: return null
        if (!actions.has("grant_reward") || !acceptsReward(reward)) return null
        val claim = db.document("broadcasts/$id/claims/$uid")
        val claimed = db.runTransaction { tx ->
            if (tx[claim].exists()) false else {
                tx.set(claim, mapOf("claimedAt" to FieldValue.serverTimestamp()))
                true
            }
        }.await()
        if (!claimed) return null
        grant(reward) { claim.delete().await() }
        track("broadcast_claimed", mapOf("id" to id))
        return reward
    }

    /** Redeems a reward code once per player. */
    suspend fun claimCode(code: String): ClaimCodeResult {
        val uid = requireUser().uid
        val clean = SoltazoUtil.normalizeCode(code)
        if (!SoltazoUtil.isValidCode(clean)) return ClaimCodeResult.Refused(ClaimCodeResult.Reason.INVALID)
        val ref = db.document("codes/$clean")
        val claim = db.document("codes/$clean/claims/$uid")
        val result: ClaimCodeResult = try {
            val doc = ref.get().await()
            val reward = Reward.fromMap(doc.get("reward") as? Map<*, *>)
            val forGame = doc.getString("gameId")
            when {
                !doc.exists() || reward == null -> ClaimCodeResult.Refused(ClaimCodeResult.Reason.INVALID)
                (forGame != null && forGame != gameId) || !actions.has("grant_reward") || !acceptsReward(reward) ->
                    ClaimCodeResult.Refused(ClaimCodeResult.Reason.NOT_FOR_THIS_APP)
                else -> db.runTransaction { tx ->
                    val snap = tx[ref]
                    val maxUses = snap.getLong("maxUses")
                    when {
                        snap.getTimestamp("expiresAt")?.let { it < Timestamp.now() } == true ->
                            ClaimCodeResult.Refused(ClaimCodeResult.Reason.EXPIRED)
                        tx[claim].exists() -> ClaimCodeResult.Refused(ClaimCodeResult.Reason.ALREADY_CLAIMED)
                        maxUses != null && (snap.getLong("uses") ?: 0L) >= maxUses ->
                            ClaimCodeResult.Refused(ClaimCodeResult.Reason.USED_UP)
                        else -> {
                            tx.set(claim, mapOf("claimedAt" to FieldValue.serverTimestamp()))
                            tx.update(ref, "uses", FieldValue.increment(1L))
                            ClaimCodeResult.Claimed(reward)
                        }
                    }
                }.await()
            }
        } catch (e: FirebaseFirestoreException) {
            log("code claim failed", e)
            ClaimCodeResult.Refused(ClaimCodeResult.Reason.OFFLINE)
        }
        if (result is ClaimCodeResult.Claimed) {
            grant(result.reward) {
                db.batch().apply {
                    delete(claim)
                    update(ref, "uses", FieldValue.increment(-1L))
                }.commit().await()
            }
            track("code_claimed")
        }
        return result
    }

    /** Hands [reward] to the game through its grant_reward handler; [undo] runs if that fails. */
    private suspend fun grant(reward: Reward, undo: suspend () -> Unit) {
        val granted = try {
            actions.run(SoltazoAction("grant_reward", reward.toMap()))
        } catch (e: Exception) {
            undo()
            throw e
        }
        if (!granted) {
            undo()
            throw IllegalStateException("No grant_reward handler")
        }
    }

    // ── Actions, analytics, logs ─────────────────────────────────────────────

    /** Handles actions of [type]; returns the function that removes the handler. */
    fun on(type: String, handler: ActionHandler): () -> Unit = actions.on(type, handler)

    fun on(type: String, handler: suspend (SoltazoAction) -> Unit): () -> Unit =
        on(type, object : ActionHandler {
            override suspend fun handle(action: SoltazoAction) = handler(action)
        })

    /** A non-call message from the hub: "action" messages run the game's handlers. */
    internal suspend fun handleHubMessage(json: String) {
        val m = runCatching { JSONObject(json) }.getOrNull() ?: return
        if (m.optString("kind") != "action") return
        val action = SoltazoUtil.parseHubAction(m.opt("type"), m.optJSONObject("payload")?.let(::fromJson)) ?: return
        if (!actions.run(action)) log("no handler for hub action ${action.type}", null)
    }

    private fun fromJson(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.opt(it)) }
        is JSONArray -> List(value.length()) { fromJson(value.opt(it)) }
        else -> value
    }

    fun track(event: String, params: Map<String, Any?> = emptyMap()) {
        analytics?.invoke(event, params)
    }

    fun log(message: String, error: Throwable?) {
        logger?.invoke(message, error)
    }

    /** Writes [fields] over the document's current fields, creating it when missing. */
    private suspend fun merge(ref: DocumentReference, fields: Map<String, Any?>) {
        db.runTransaction { tx ->
            tx.set(ref, (tx[ref].data ?: emptyMap()) + fields)
            Unit
        }.await()
    }

    companion object {
        /** Name of the Firebase app the client works in; the game's social code looks it up too. */
        private const val APP_NAME = "soltazo-id"

        /** Initializes the "soltazo-id" Firebase app and builds the client. */
        fun create(
            context: Context,
            options: FirebaseOptions,
            gameId: String,
            analytics: ((String, Map<String, Any?>) -> Unit)? = null,
            logger: ((String, Throwable?) -> Unit)? = null,
        ): SoltazoId {
            val app = try {
                FirebaseApp.getInstance(APP_NAME)
            } catch (_: IllegalStateException) {
                FirebaseApp.initializeApp(context, options, APP_NAME)
            }
            return SoltazoId(app, gameId, analytics, logger)
        }
    }
}
