package co.soltazo.id

import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestoreException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The hub-side half of Soltazo Id: everything the native wrapper
 * needs to embed a hub bundle in a WebView. The hub's JS calls reach
 * native code only through this bridge; it serves those calls with the
 * same [SoltazoId] the native game itself uses.
 *
 * Security is enforced here, not by the game: only the loaded origin
 * may call the bridge, JS calls are validated allowlist-first, and
 * errors travel wire-safe (a failed call never exposes native
 * internals). Every supported method maps to a [SoltazoId] entry
 * point; [HUB_METHODS] names exactly this set.
 */
class SoltazoHubBridge(
    private val id: SoltazoId,
    private val webView: WebView,
    private val scope: CoroutineScope,
) {
    private var allowedOrigin: String? = null

    /** Load the hub — ONLY on its own origin are bridge calls honoured. */
    fun load(hubUrl: String) {
        allowedOrigin = origin(hubUrl)
        webView.settings.apply {
            // JavaScript has to be on for the hub bundle to run and to reach the SoltazoHost
            // interface at all.
            javaScriptEnabled = true
            // The WebView gets no file or content access.
            allowFileAccess = false
            allowContentAccess = false
            // DOM storage lets the hub's scripts use localStorage and sessionStorage inside the
            // view.
            domStorageEnabled = true
        }
        webView.webChromeClient = WebChromeClient()
        // Returning true cancels the load and false lets it proceed. So a link is followed in the
        // view only when its origin equals allowedOrigin.
        webView.webViewClient = object : WebViewClient() {
            // Navigation leaving the hub origin is refused outright.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean = origin(request.url.toString()) != allowedOrigin
        }
        // Exposes Host to page scripts as window.SoltazoHost. Only members annotated with
        // @JavascriptInterface, here postMessage, can be called from JavaScript.
        webView.addJavascriptInterface(Host(), "SoltazoHost")
        // The interface is registered before this load because an added interface only appears in
        // pages loaded after it.
        webView.loadUrl(hubUrl)
    }

    // ---- JS → native -------------------------------------------------------

    private inner class Host {
        // Called on the JavaBridge thread — hop to main, hand off.
        @JavascriptInterface
        fun postMessage(json: String) {
            // WebView members such as url must be used on the UI thread, so the origin check runs
            // inside post and not on the JavaBridge thread.
            webView.post {
                // Origin check per message: never honour a bridge call
                // from a page that navigated elsewhere inside the view.
                if (origin(webView.url.orEmpty()) != allowedOrigin) return@post
                // Runs on Main because receive suspends on SoltazoId calls and then touches the
                // WebView in send. Each message gets its own coroutine, so replies can return in a
                // different order than the calls and are matched by id.
                scope.launch(Dispatchers.Main) { receive(json) }
            }
        }
    }

    /** The JS call entry — validate, dispatch, answer. */
    private suspend fun receive(json: String) {
            // Text that is not a JSON object is dropped with no reply, because without a parsed id
            // the hub could not match one.
            val m = runCatching { JSONObject(json) }.getOrNull() ?: return
        // A message with no "kind" reads as "" and so also goes to handleHubMessage. That method
        // receives the raw, unparsed string.
        if (m.optString("kind") != "call") {
            // Anything other than a call is handed to SoltazoId itself.
            id.handleHubMessage(json)
            return
        }
            // optString yields "" when "id" is absent, so the reply then carries an empty id. The
            // hub pairs replies to calls by this value.
            val callId = m.optString("id")
        val method = m.optString("method")
        // Missing or non-array args become an empty array. Later a.optString(0) then yields "" and
        // a.optBoolean(0) yields false instead of throwing.
        val args = m.optJSONArray("args") ?: JSONArray()
        // This one reply object is finished in every branch below with "ok" plus either "result"
        // or "error".
        val reply = JSONObject().put("kind", "result").put("id", callId)
        // Checked before call, so a name outside the set never reaches id.ready() or any SoltazoId
        // method and is answered with "not-allowed".
        if (method !in HUB_METHODS) {
            send(reply.put("ok", false).put("error", "not-allowed"))
            return
        }
        try {
            // toJson runs inside the try, so an exception while converting the result also becomes
            // an "error" reply.
            val result = call(method, args)
            send(reply.put("ok", true).put("result", toJson(result)))
        } catch (e: FirebaseFirestoreException) {
            // Firestore codes become lowercase hyphenated ids, for example PERMISSION_DENIED
            // becomes "permission-denied" and NOT_FOUND becomes "not-found".
            val code = e.code.name.lowercase().replace('_', '-')
            send(reply.put("ok", false).put("error", code))
        } catch (e: Exception) {
            // Wire-safe: the hub never sees native internals.
            id.log("hub call $method failed", e)
            // Only the generic string crosses to the page. The method name and exception go to
            // id.log.
            send(reply.put("ok", false).put("error", "error"))
        }

    }

    /**
     * The reply is turned into text and then quoted as a JavaScript string literal, so the hub's
     * receiver gets a JSON string to parse. The && guard makes the call do nothing while
     * window.soltazoHubReceive is undefined, and the null callback discards the expression's
     * value.
     */
    private fun send(reply: JSONObject) =
        webView.evaluateJavascript(
            "window.soltazoHubReceive && " +
                "window.soltazoHubReceive(${JSONObject.quote(reply.toString())})",
            null,
        )

    // The whole hub API — names match HUB_METHODS.
    private suspend fun call(method: String, a: JSONArray): Any? {
        // Every call but `capabilities` waits until the player is ready.
        if (method != "capabilities") id.ready()
        // Each branch returns what the SoltazoId call returns, and receive passes it through
        // toJson. Calls that return Unit therefore reply with a null result.
        return when (method) {
            // Answered without waiting — lets the hub verify the bridge is up.
            "capabilities" -> mapOf(
                "sdk" to "android",
                "version" to SDK_VERSION,
                "gameId" to id.gameId,
                "methods" to HUB_METHODS.toList(),
                "actions" to id.actions.supported(),
            )
            "player" -> id.ready()
            "registry" -> id.registry()
            "otherGames" -> id.otherGames()

            "reloadPlayer" -> id.reloadPlayer()
            "setAgeBand" -> id.setAgeBand(AgeBand.fromWire(a.optString(0)))
            "getAgeBand" -> id.getAgeBand()
            "setShareActivity" -> id.setShareActivity(a.optBoolean(0))
            "updateProfile" -> {
                // With no object at index 0, p is null and both fields are passed as null. Empty
                // strings are also mapped to null, so "" never reaches updateProfile through this
                // method.
                val p = a.optJSONObject(0)
                id.updateProfile(
                    displayName = p?.optString("displayName")?.ifEmpty { null },
                    avatar = p?.optString("avatar")?.ifEmpty { null },
                )
            }
            "deleteAccount" -> mapOf("status" to id.deleteAccount())

            "friends" -> id.friends()
            "friendRequests" -> id.friendRequests().let { (incoming, outgoing) ->
                mapOf("incoming" to incoming, "outgoing" to outgoing)
            }
            "addFriend" -> mapOf("status" to id.addFriend(a.optString(0)))
            "acceptFriend" -> id.acceptFriend(a.optString(0))
            "declineFriend" -> id.declineFriend(a.optString(0))
            "cancelFriendRequest" -> id.cancelFriendRequest(a.optString(0))
            "removeFriend" -> id.removeFriend(a.optString(0))
            "friendActivity" -> {
                // When the first argument is an array, its entries are read with optString, so
                // non-string entries become their text form. When it is not an array, activity is
                // asked for this game's id only. An empty array gives an empty list.
                val games = a.optJSONArray(0)?.let { arr ->
                    List(arr.length()) { arr.optString(it) }
                } ?: listOf(id.gameId)
                id.friendActivity(games)
            }

            "achievements" -> id.achievements()
            "claimAchievement" -> id.claimAchievement(a.optString(0))
            "claimCode" -> id.claimCode(a.optString(0))

            "inbox" -> id.inbox()
            "broadcasts" -> id.broadcasts()
            "markRead" -> id.markRead(a.optString(0))
            "claimMessage" -> id.claimMessage(a.optString(0))
            "claimBroadcast" -> id.claimBroadcast(a.optString(0))

            "myClubs" -> id.myClubs()
            "myClub" -> id.myClub(a.optString(0).ifEmpty { id.gameId })
                ?.let { mapOf("club" to it.club, "role" to it.role) }
            "club" -> id.club(a.optString(0))
            "clubMembers" -> id.clubMembers(a.optString(0))
            "alliances" -> id.alliances(a.optString(0))

            else -> null // unreachable — allowlist above
        }
    }

    /**
     * Holds the allowlist, origin parsing, and the JSON conversion. toJson is public and is usable
     * without a bridge instance.
     */
    companion object {
        // Reported to the hub by `capabilities`.
        const val SDK_VERSION = "0.2.0"

        /**
         * receive checks this set before dispatch. A name added here also needs a branch in call,
         * otherwise the else branch returns null and the hub gets ok with a null result.
         */
        val HUB_METHODS = setOf(
            "capabilities", "player", "reloadPlayer", "registry", "otherGames",
            "updateProfile", "getAgeBand", "setAgeBand", "setShareActivity",
            "friends", "friendRequests", "addFriend", "acceptFriend",
            "declineFriend", "cancelFriendRequest", "removeFriend",
            "friendActivity",
            "achievements", "claimAchievement", "inbox", "markRead",
            "claimMessage", "broadcasts", "claimBroadcast", "claimCode",
            "myClub", "myClubs", "club", "clubMembers", "alliances",
            "deleteAccount",
        )

        /** scheme://host[:port] — the origin comparison. */
        internal fun origin(url: String): String? = runCatching {
            // Uri.parse does not validate its input. Text with no scheme or host yields null here
            // instead of throwing, and runCatching covers anything else.
            val u = Uri.parse(url)
            if (u.scheme == null || u.host == null) null
            else "${u.scheme}://${u.host}${if (u.port != -1) ":${u.port}" else ""}"
        }.getOrNull()

        /** Names bridge to canonical wire ids (lowercase; `_` → `-`). */
        private fun wire(e: Enum<*>): String = when (e) {
            is AgeBand -> e.wire
            is ClubRole -> e.wire
            is JoinPolicy -> e.wire
            else -> e.name.lowercase().replace('_', '-')
        }

        /**
         * A new formatter is built on each call, fixed to UTC and Locale.US. It gives millisecond
         * ISO-8601 text ending in a literal Z.
         */
        private fun iso(date: Date): String = SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            Locale.US,
        ).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(date)

        /** A weave value as JSON-ready (nested values converted too). */
        fun toJson(value: Any?): Any = when (value) {
            // Branches are tried top to bottom, so a value that is also a Map or an Iterable is
            // converted by those branches before any domain-type branch. Int, Long and Double pass
            // through unchanged, while other Numbers such as Float or Short become Double. Enums
            // use their wire ids, Date and Timestamp become UTC text, and anything unmatched falls
            // back to toString.
            null, Unit -> JSONObject.NULL
            is String, is Boolean, is Int, is Long, is Double -> value
            is Number -> value.toDouble()
            is Date -> iso(value)
            is Timestamp -> iso(value.toDate())
            is Enum<*> -> wire(value)
            is Map<*, *> -> JSONObject().also { out ->
                value.forEach { (k, v) -> out.put(k.toString(), toJson(v)) }
            }
            is Iterable<*> -> JSONArray().also { out ->
                value.forEach { out.put(toJson(it)) }
            }
            is Reward -> toJson(value.toMap())
            is Player -> toJson(
                mapOf(
                    "uid" to value.uid,
                    "isGuest" to value.isGuest,
                    "displayName" to value.displayName,
                    "avatar" to value.avatar,
                    "tag" to value.tag,
                    "soltazoXp" to value.soltazoXp,
                    "shareActivity" to value.shareActivity,
                ),
            )
            is FriendSummary -> toJson(
                mapOf(
                    "uid" to value.uid,
                    "displayName" to value.displayName,
                    "avatar" to value.avatar,
                    "tag" to value.tag,
                    "soltazoXp" to value.soltazoXp,
                    "since" to value.since,
                ),
            )
            is FriendRequest -> toJson(
                mapOf(
                    "id" to value.id,
                    "from" to value.from,
                    "to" to value.to,
                    "createdAt" to value.createdAt,
                    "other" to value.other,
                ),
            )
            is FriendActivity -> toJson(
                mapOf(
                    "friend" to value.friend,
                    "gameId" to value.gameId,
                    "lastPlayed" to value.lastPlayed,
                    "fields" to value.fields,
                ),
            )
            is GameConfig -> toJson(value.raw + mapOf("id" to value.id))
            is ClaimCodeResult.Claimed -> toJson(
                mapOf("status" to "claimed", "reward" to value.reward),
            )
            is ClaimCodeResult.Refused -> toJson(mapOf("status" to value.reason))
            is AchievementState -> toJson(
                mapOf(
                    "id" to value.id,
                    "gameId" to value.gameId,
                    "title" to value.title,
                    "description" to value.description,
                    "xp" to value.xp,
                    "reward" to value.reward,
                    "unlockedAt" to value.unlockedAt,
                    "claimedAt" to value.claimedAt,
                ),
            )
            is ClaimedAchievement -> toJson(
                mapOf("xp" to value.xp, "reward" to value.reward),
            )
            is InboxMessage -> toJson(
                value.raw + mapOf(
                    "id" to value.id, "title" to value.title, "body" to value.body,
                    "reward" to value.reward, "createdAt" to value.createdAt,
                    "readAt" to value.readAt, "claimedAt" to value.claimedAt,
                ),
            )
            is Broadcast -> toJson(
                value.raw + mapOf(
                    "id" to value.id, "title" to value.title, "body" to value.body,
                    "reward" to value.reward, "claimed" to value.claimed,
                ),
            )
            is Club -> toJson(
                mapOf(
                    "id" to value.id,
                    "gameId" to value.gameId,
                    "name" to value.name,
                    "description" to value.description,
                    "badge" to value.badge,
                    "joinPolicy" to value.joinPolicy,
                    "allianceRequests" to value.allianceRequests,
                    "leaderUid" to value.leaderUid,
                    "memberCount" to value.memberCount,
                    "maxMembers" to value.maxMembers,
                    "pendingAlliances" to value.pendingAlliances,
                ),
            )
            is ClubMember -> toJson(
                mapOf(
                    "uid" to value.uid,
                    "role" to value.role,
                    "joinedAt" to value.joinedAt,
                    "displayName" to value.displayName,
                    "tag" to value.tag,
                    "avatar" to value.avatar,
                ),
            )
            is Alliance -> toJson(
                mapOf(
                    "id" to value.id,
                    "clubs" to value.clubs,
                    "gameIds" to value.gameIds,
                    "from" to value.from,
                    "to" to value.to,
                    "status" to if (value.active) "active" else "pending",
                    "createdAt" to value.createdAt,
                ),
            )
            else -> value.toString()
        }
    }
}
