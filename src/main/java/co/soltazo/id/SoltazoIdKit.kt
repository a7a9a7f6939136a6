/*
 * Wraps a SoltazoId client, built from Firebase options, in a single shared kit that games reach
 * through the companion init. Building the kit registers default handlers for the open_game and
 * open_url actions and starts ready in the background. refresh and publish launch work on the
 * kit's main-thread supervisor scope and return at once, so callers never see their errors.
 * openGame launches an installed game by package, or else opens its store page through openUrl.
 * signInWithGoogle gets an ID token, then settles account conflicts by asking the caller.
 */
package co.soltazo.id

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.firebase.FirebaseOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Manager single-class cho Soltazo game. Sau [init]:
 * - ready + refresh + publish ở scope của kit
 * - xử lý [SoltazoAction] (`open_game`, `open_url`) mặc định
 *
 * Game chỉ cần:
 * ```
 * SoltazoIdKit.init(this, config = SoltazoIdKit.Config(...), gameId = "tiles")?.let { lemid = it }
 * ```
 * Sau đó dùng `lemid.publish(...)`, `lemid.id.on(...)`.
 */
class SoltazoIdKit private constructor(
    private val context: Context,
    val id: SoltazoId,
    val config: Config,
) {
    /** SupervisorJob → 1 child crash không cancel sibling. */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Handlers are registered before ready is launched, so actions are handled from the start; a
     * failed ready is only logged and the kit stays usable.
     */
    init {
        // Handler mặc định — game không cần đăng ký
        id.on("open_game", object : ActionHandler {
            // A missing or non-String gameId in the payload is ignored without logging.
            override suspend fun handle(action: SoltazoAction) {
                (action.payload["gameId"] as? String)?.let { openGame(it) }
            }
        })
        id.on("open_url", object : ActionHandler {
            override suspend fun handle(action: SoltazoAction) {
                (action.payload["url"] as? String)?.let(::openUrl)
            }
        })
        // Main.immediate runs the coroutine at once when init already runs on the main thread,
        // rather than posting it.
        scope.launch {
            runCatching { id.ready() }.onFailure { id.log("ready failed (offline?)", it) }
        }
    }

    /**
     * Gọi lại `ready` không chờ; lỗi bị bỏ qua.
     */
    fun refresh() {
        // Unlike the initial call in init, failures here are dropped without a log entry.
        scope.launch { runCatching { id.ready() } }
    }

    /**
     * Publish field của player không chờ. Lỗi không ném cho caller — log qua `SoltazoId.log`.
     */
    fun publish(fields: Map<String, Any>) {
        // Because the scope uses a SupervisorJob, a failed publish does not cancel other launched
        // work.
        scope.launch { runCatching { id.publish(fields) }.onFailure { id.log("publish failed", it) } }
    }

    suspend fun openGame(gameId: String) {
        // A failed lookup returns quietly, so nothing is tracked or logged.
        val game = runCatching { id.game(gameId) }.getOrNull() ?: return
        // A blank packageName counts as absent, like a missing one.
        val pkg = (game.raw["packageName"] as? String)?.takeIf { it.isNotBlank() }
        // The game's own package is never launched; it goes straight to its store page instead.
        if (pkg != null && pkg != context.packageName) {
            val launch = Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(pkg)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            try {
                context.startActivity(launch)
                id.track("open_game", mapOf("target" to gameId, "installed" to true))
                // The early return keeps the installed=false tracking below from also firing.
                return
            } catch (_: ActivityNotFoundException) {
                // không mở được app → fall through storeUrl
            }
        }
        // Ưu tiên storeUrl của game, fallback Play-link theo packageName.
        val storeUrl = (game.raw["storeUrl"] as? String)?.takeIf { it.isNotBlank() }
            ?: pkg?.let { "https://play.google.com/store/apps/details?id=$it&referrer=utm_source%3Dleminno_id%26utm_medium%3D${id.gameId}" }
        // For example, packageName "a.b" with no storeUrl opens the Play link for id=a.b with this
        // game's gameId as utm_medium.
        if (storeUrl != null) openUrl(storeUrl) else id.log("open_game: no package or store page for $gameId", null)
        // This is tracked even when no page could be opened.
        id.track("open_game", mapOf("target" to gameId, "installed" to false))
    }

    /**
     * Mở URL qua `ACTION_VIEW` chỉ cho scheme `https`/`market`; scheme khác bị bỏ qua.
     */
    fun openUrl(url: String) {
        val uri = Uri.parse(url)
        // Anything else, such as an http or intent URL, is dropped silently.
        if (uri.scheme != "https" && uri.scheme != "market") return
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: ActivityNotFoundException) {
            // không có app nào xử lý url
        }
    }

    /**
     * Đăng nhập bằng Google — suspend, lấy token qua [SoltazoGoogleSignIn].
     * Caller cung cấp [activity].
     *
     * - `Linked` hoặc `SignedIn` → trả [Player].
     * - `Conflict` → gọi [onConflict]; `true` → `USE_EXISTING`, `false` → `STAY_GUEST`,
     *   rồi trả [Player] từ `resolveConflict`.
     *
     * Trả về null nếu thiếu token / [Config.webClientId] rỗng.
     */
    suspend fun signInWithGoogle(
        activity: Activity,
        onConflict: suspend () -> Boolean,
    ): Player? {
        // A blank webClientId means Google sign-in is off for this build.
        if (config.webClientId.isBlank()) return null
        val token = SoltazoGoogleSignIn.idToken(activity, config.webClientId) ?: return null
        return when (val r = id.signInWithGoogle(token)) {
            is SignInResult.Linked -> r.player
            is SignInResult.SignedIn -> r.player
            is SignInResult.Conflict -> {
                // The caller's answer decides the choice: true keeps the existing account, false
                // keeps the guest player.
                val choice = if (onConflict()) ConflictChoice.USE_EXISTING else ConflictChoice.STAY_GUEST
                id.resolveConflict(r, choice)
            }
        }
    }

    /**
     * Bộ cấu hình Firebase để init Soltazo ID.
     */
    data class Config(
        val apiKey: String,
        val appId: String,
        val projectId: String,
        /** Google OAuth **Web** client id. Để trống = tắt đăng nhập Google. */
        val webClientId: String = "",
    ) {
        /**
         * webClientId is not required here, so a build can run without Google sign-in.
         */
        val configured: Boolean get() = apiKey.isNotBlank() && appId.isNotBlank() && projectId.isNotBlank()
    }

    companion object {
        @Volatile
        var instance: SoltazoIdKit? = null
            private set

        /** Trả về null nếu [Config] chưa đủ field (feature off cho build đó). */
        fun init(
            context: Context,
            config: Config,
            gameId: String,
            analytics: ((String, Map<String, Any?>) -> Unit)? = null,
            logger: ((String, Throwable?) -> Unit)? = null,
        ): SoltazoIdKit? {
            if (!config.configured) return null
            // A later call returns the first kit and ignores its new config, gameId and callbacks.
            instance?.let { return it }
            val options = FirebaseOptions.Builder()
                .setApiKey(config.apiKey)
                .setApplicationId(config.appId)
                .setProjectId(config.projectId)
                .build()
            val id = SoltazoId.create(context, options, gameId, analytics = analytics, logger = logger)
            // The kit keeps only the application context, so it holds no Activity.
            return SoltazoIdKit(context.applicationContext, id, config).also { instance = it }
        }
    }
}
