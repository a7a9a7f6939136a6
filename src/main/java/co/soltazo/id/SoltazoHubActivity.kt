/*
 * Shows the Soltazo ID hub in a full-screen WebView, or a plain message when the kit is missing or
 * the hub URL can't be fetched. onCreate launches a coroutine on the kit's scope that waits for
 * the kit to be ready, gets the hub URL and optional game theme, stops if the activity was
 * destroyed meanwhile, and colours the root and system bars to the theme's canvas. It then adds the WebView, registers kit event handlers and gives the
 * URL to SoltazoHubBridge. Each handler's unsubscribe function is kept in a list that onDestroy
 * runs before destroying the WebView.
 */
package co.soltazo.id

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.WindowInsetsController
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch

class SoltazoHubActivity : Activity() {
    private var webView: WebView? = null
    private val unsubscribe = mutableListOf<() -> Unit>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = FrameLayout(this)
        root.setBackgroundColor(Color.parseColor("#F4F6F1")) // until the theme arrives
        setContentView(root)

        // Without a kit instance the message is shown and onCreate returns at once, so no
        // coroutine, WebView or handler is ever set up.
        val kit = SoltazoIdKit.instance ?: return showMessage(root, "Soltazo ID isn’t available in this version.")
        kit.scope.launch {
            // A failure in either ready() or hubUrl(), or a null URL, ends the coroutine with the
            // offline message.
            val url = runCatching { kit.id.ready(); kit.id.hubUrl() }.getOrNull()
                ?: return@launch showMessage(root, "You’re offline. Try again later.")

            // Match the page's canvas so theming never flashes.
            val game = runCatching { kit.id.game() }.getOrNull()
            if (isDestroyed) return@launch // left while loading: nothing is set up for it
            // A failed game lookup or a theme that isn't a map gives null, which applyThemeColors
            // turns into the default colours.
            val theme = game?.raw?.get("theme") as? Map<*, *>
            val canvas = applyThemeColors(root, theme)

            val web = WebView(this@SoltazoHubActivity).also {
                it.setBackgroundColor(canvas)
                // The WebView fills the root in both directions.
                root.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            }
            webView = web

            // Sign-in is wired only when there's a web client to sign in with.
            if (kit.config.webClientId.isNotBlank()) {
                // on() returns a function that removes the handler; these are collected so
                // onDestroy can remove them all.
                unsubscribe += kit.id.on("sign_in") {
                    // signInWithGoogle can call back into askSwitch to ask the user. A failure is
                    // only logged, and the page reloads only when a non-null result comes back.
                    val result = runCatching { kit.signInWithGoogle(this@SoltazoHubActivity) { askSwitch() } }
                    result.exceptionOrNull()?.let { kit.id.log("sign-in failed", it) }
                    if (result.getOrNull() != null) web.reload() // identity changed
                }
            }
            unsubscribe += kit.id.on("id_deleted") { finish() }
            unsubscribe += kit.id.on("close") { finish() }
            SoltazoHubBridge(kit.id, web, kit.scope).load(url)
        }
    }

    /**
     * The canvas colour is used only if it is '#' plus exactly six hex digits; otherwise it falls
     * back to #F4F6F1.
     */
    private fun applyThemeColors(root: FrameLayout, theme: Map<*, *>?): Int {
        val colors = (theme?.get("colors") as? Map<*, *>)
        val hex = (colors?.get("canvas") as? String)?.takeIf { it.matches(Regex("#[0-9a-fA-F]{6}")) }
        val color = Color.parseColor(hex ?: "#F4F6F1")
        // An explicit scheme wins; without one, light is assumed only when no valid canvas was
        // given, e.g. canvas "#1A1A1A" alone gives dark bars.
        val light = ((theme?.get("scheme") as? String) ?: if (hex == null) "light" else "dark") == "light"
        root.setBackgroundColor(color)
        window.statusBarColor = color
        window.navigationBarColor = color
        // On API 30+ the mask covers both light flags, so a dark scheme clears them; older
        // versions only ever set the status-bar flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(
                if (light) WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS else 0,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
            )
        } else if (light) {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        return color
    }

    /** Asks whether to switch to the saved ID; cancelling keeps the guest ID. */
    suspend fun askSwitch(): Boolean {
        // The dialog's callbacks complete this deferred, so the suspending caller gets true only
        // from "Switch".
        val answer = CompletableDeferred<Boolean>()
        AlertDialog.Builder(this)
            .setTitle("Use your saved Soltazo ID?")
            .setMessage(
                "This Google account already has a Soltazo ID with its own friends " +
                "and level. Switch to it? Your guest ID on this phone will be left behind."
            )
            .setPositiveButton("Switch") { _, _ -> answer.complete(true) }
            .setNegativeButton("Stay as guest") { _, _ -> answer.complete(false) }
            .setOnCancelListener { answer.complete(false) }
            .show()
        return answer.await()
    }

    private fun showMessage(root: FrameLayout, text: String) {
        root.addView(TextView(this).apply {
            this.text = text
            setTextColor(Color.parseColor("#4C5447"))
            textSize = 16f
            setPadding(48, 160, 48, 48)
        })
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() { // goes back in page history first
        val w = webView
        if (w != null && w.canGoBack()) w.goBack() else super.onBackPressed()
    }

    override fun onDestroy() {
        // Runs every collected unsubscribe; webView is null if setup never got that far.
        unsubscribe.forEach { it() }
        webView?.destroy()
        super.onDestroy()
    }

    companion object {
        /** Opens the hub; starts a new task when called from outside an activity. */
        fun open(context: Context) {
            val intent = Intent(context, SoltazoHubActivity::class.java)
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
