/*
 * Checks that the hub activity loads the hub page and answers its bridge calls. The page address
 * comes from the registry config document, with the game added as a query. Setup runs on the app's
 * main scope through onMain: it writes the hubUrl and creates a club with two players. The test
 * then builds the activity and waits for its WebView. It posts calls to the page's JavaScript
 * interface by reflection and reads each reply back from the last script the view evaluated.
 */
package co.soltazo.id

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.soltazo.loomwing.LoomwingApp
import com.soltazo.loomwing.onMain
import com.soltazo.loomwing.signIn
import java.time.Duration
import kotlinx.coroutines.tasks.await
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The hub activity over the app's kit: it loads the registry's hub page and answers its bridge calls. */
@RunWith(RobolectricTestRunner::class)
class SoltazoHubTest {
    private val id = (RuntimeEnvironment.getApplication() as LoomwingApp).graph.soltazoId!!.id

    /** Moves the main looper until [get] gives a value. */
    private fun <T : Any> await(get: () -> T?): T {
        // Each round gives the main looper 50 ms of clock and 5 ms of real time; 200 rounds cover
        // about 10 s of clock before the test fails.
        repeat(200) { get()?.let { return it }; shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(5) }
        error("timed out")
    }

    @Test
    fun theHubLoadsItsPageAndAnswersClubCallsOnlyFromItsAllowlist() {
        // The owner signs in before createClub, so the club is made under the owner's account.
        val (owner, clubId) = onMain {
            id.db.document("config/registry").set(mapOf("hubUrl" to "https://hub.soltazo.test/")).await()
            val owner = signIn()
            owner to id.createClub(ClubSettings("Weavers", JoinPolicy.OPEN, allianceRequests = false))
        }
        // signIn switches the current player, so the join is made by the second player; the OPEN
        // policy lets it succeed at once.
        val member = onMain { signIn().also { assertEquals(JoinClubStatus.JOINED, id.joinClub(clubId)) } }

        val hub = Robolectric.buildActivity(SoltazoHubActivity::class.java).setup().get()
        // Until the WebView sits first in the content view's first child, the cast gives null and
        // await keeps stepping.
        val web = await { (hub.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as? WebView }
        assertEquals("https://hub.soltazo.test/?game=loomwing", shadowOf(web).lastLoadedUrl)

        // The page's script calls window.SoltazoHost.postMessage; replies come back through soltazoHubReceive.
        val host = shadowOf(web).getJavascriptInterface("SoltazoHost")
        fun call(callId: String, method: String, arg: String): JSONObject {
            // Marking the method accessible lets invoke reach it whatever the visibility of the
            // interface object's class.
            host.javaClass.getMethod("postMessage", String::class.java).apply { isAccessible = true }
                .invoke(host, """{"kind":"call","id":"$callId","method":"$method","args":["$arg"]}""")
            return await {
                // The reply arrives as a quoted script string, so wrapping it as {"r":"..."} and
                // reading r unescapes it before the second parse. The id check skips a stale reply
                // from an earlier call.
                shadowOf(web).lastEvaluatedJavascript?.substringAfter("soltazoHubReceive(\"", "")?.substringBeforeLast("\")")
                    ?.let { JSONObject(JSONObject("{\"r\":\"$it\"}").getString("r")) }?.takeIf { it.getString("id") == callId }
            }
        }
        val members = call("1", "clubMembers", clubId).getJSONArray("result")
        assertEquals(setOf(owner.uid, member.uid), (0 until members.length()).map { members.getJSONObject(it).getString("uid") }.toSet())
        // myClub answers for the current player, the member who signed in last.
        assertEquals(clubId, call("2", "myClub", "").getJSONObject("result").getJSONObject("club").getString("id"))
        // createClub is outside the hub's allowlist, so it comes back with ok false.
        val refused = call("3", "createClub", "Spinners")
        assertEquals(false to "not-allowed", refused.getBoolean("ok") to refused.getString("error"))
    }
}
