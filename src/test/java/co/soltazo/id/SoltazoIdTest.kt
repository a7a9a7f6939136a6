/*
 * Tests SoltazoId's account flows on the shared kit: guest creation with tag registration, and
 * publishing save progress to the player's game document. It also covers friend requests by tag,
 * the age gate on adding friends, and Google sign-in that links a guest or meets a conflict. Every
 * suspend call runs through onMain. Each signIn or newGuest call replaces the current player, so
 * the order of those calls decides who acts next.
 */
package co.soltazo.id

import com.soltazo.loomwing.LoomwingApp
import com.soltazo.loomwing.core.CAMPAIGN
import com.soltazo.loomwing.onMain
import com.soltazo.loomwing.signIn
import java.util.UUID
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * SoltazoId as the app starts it: AppGraph -> SoltazoIdLink.start -> SoltazoIdKit.init ->
 * SoltazoId.create, over the in-memory Firebase stand-ins. The kit is shared by every test in the
 * JVM, so each test starts from a player of its own (a new guest, or a new Google token).
 */
@RunWith(RobolectricTestRunner::class)
class SoltazoIdTest {
    private val graph = (RuntimeEnvironment.getApplication() as LoomwingApp).graph
    /**
     * The double bang fails the test at once if the app graph started without the kit.
     */
    private val kit = graph.soltazoId!!
    private val id = kit.id

    /**
     * After signOut no player is current, so ready makes a fresh guest.
     */
    private suspend fun newGuest(): Player { id.signOut(); return id.ready() }

    /**
     * A random token gives each test a Google identity no earlier test has used.
     */
    private fun token() = "id-test-${UUID.randomUUID()}"

    @Test
    fun readyMakesAGuestPlayerAndTheSaveIsPublished() {
        val player = onMain { newGuest() }
        assertTrue(player.isGuest)
        assertTrue(SoltazoUtil.isValidTag(player.tag))
        assertEquals(SoltazoUtil.defaultDisplayName(player.tag), player.displayName)
        assertEquals(player, id.player.value)
        onMain {
            // The tags collection maps each tag to its owner's uid.
            assertEquals(player.uid, id.db.document("tags/${player.tag}").get().await().getString("uid"))
            // A second ready returns the same player rather than making another guest.
            assertEquals(player, id.ready())
        }
        // SoltazoIdLink publishes level and stars whenever the save changes them.
        onMain { graph.store.update { it.copy(stars = mapOf(CAMPAIGN[0].id to 3, CAMPAIGN[1].id to 2)) } }
        val game = id.db.document("players/${player.uid}/games/loomwing")
        // Publishing runs off the test thread, so this polls the game document for up to 10 s of
        // real time. The expected total is 3 + 2 = 5 stars.
        val end = System.currentTimeMillis() + 10_000
        while (onMain { game.get().await().getLong("stars") } != 5L) {
            check(System.currentTimeMillis() < end) { "stars not published: ${onMain { game.get().await().data }}" }
            Thread.sleep(20)
        }
        val save = graph.store.data.value!!
        assertEquals(save.weaverLevel.toLong(), onMain { game.get().await().getLong("level") })
    }

    @Test
    fun friendRequestByTagIsSeenAcceptedAndRemoved() = onMain {
        val tokenA = token()
        val a = signIn(tokenA)
        val tokenB = token()
        // B signs in last, so B sends the requests below.
        val b = signIn(tokenB)
        assertEquals(AddFriendStatus.SELF, id.addFriend(b.tag))
        // Typed tags are cleaned: case and separators do not matter.
        assertEquals(AddFriendStatus.SENT, id.addFriend(a.tag.lowercase().chunked(4).joinToString("-")))
        // The second list holds outgoing requests; its only entry is addressed to A.
        assertEquals(listOf(a.uid), id.friendRequests().second.map { it.to })

        signIn(tokenA)
        // With A signed in again, the first list holds the incoming request.
        val incoming = id.friendRequests().first.single()
        assertEquals(b.uid to b.tag, incoming.from to incoming.other?.tag)
        id.acceptFriend(b.uid)
        assertEquals(listOf(b.uid), id.friends().map { it.uid })
        // After acceptance both request lists are empty and a new request reports ALREADY_FRIENDS.
        assertEquals(AddFriendStatus.ALREADY_FRIENDS, id.addFriend(b.tag))
        assertEquals(emptyList<FriendRequest>() to emptyList<FriendRequest>(), id.friendRequests())

        signIn(tokenB)
        // Friendship shows on both sides, and removing it from B's side also clears A's list.
        assertEquals(listOf(a.uid), id.friends().map { it.uid })
        id.removeFriend(a.uid)
        assertTrue(id.friends().isEmpty())
        signIn(tokenA)
        assertTrue(id.friends().isEmpty())
    }

    @Test
    fun onlyTeensAndAdultsMayAddFriends() = onMain {
        val other = signIn(token())
        // A new guest starts with an UNKNOWN age band.
        newGuest()
        assertEquals(AgeBand.UNKNOWN, id.getAgeBand())
        assertEquals(AddFriendStatus.NOT_ALLOWED, id.addFriend(other.tag))
        id.setAgeBand(AgeBand.CHILD)
        assertEquals(AgeBand.CHILD, id.getAgeBand())
        assertEquals(AddFriendStatus.NOT_ALLOWED, id.addFriend(other.tag))
        id.setAgeBand(AgeBand.TEEN)
        assertEquals(AgeBand.TEEN, id.getAgeBand())
        // At TEEN the tag lookup runs, giving NOT_FOUND, so the age gate is checked before the
        // lookup.
        assertEquals(AddFriendStatus.NOT_FOUND, id.addFriend("no-such"))
    }

    /**
     * The token step (Credential Manager) is off in this app (blank webClientId), so the kit's
     * signInWithGoogle returns null; SoltazoId takes the token directly here.
     */
    @Test
    fun googleSignInLinksAGuestOrSettlesAConflictWithAnExistingId() = onMain {
        val taken = token()
        val owner = signIn(taken)
        val guest = newGuest()
        // The token already belongs to the owner, so the guest's sign-in yields a Conflict and not
        // a link.
        val conflict = id.signInWithGoogle(taken) as SignInResult.Conflict
        assertEquals(guest.uid, conflict.guestUid)
        assertEquals(guest, id.resolveConflict(conflict, ConflictChoice.STAY_GUEST))
        // USE_EXISTING switches to the owner's non-guest account and makes it the current player.
        val switched = id.resolveConflict(conflict, ConflictChoice.USE_EXISTING)
        assertEquals(owner.uid to false, switched.uid to switched.isGuest)
        assertEquals(switched, id.player.value)

        val guest2 = newGuest()
        val linked = (id.signInWithGoogle(token()) as SignInResult.Linked).player
        // A token no one holds links the guest, keeping its uid, tag and name and only clearing
        // isGuest.
        assertEquals(guest2.copy(isGuest = false), linked)
    }
}
