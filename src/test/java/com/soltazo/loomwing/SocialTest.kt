/*
 * Exercises the social features through the app's AppGraph, SocialLooms, SocialQueue and
 * SocialOutbox: publishing and opening levels by code, duels and their results, invitations,
 * friends and age checks. Most tests run whole inside onMain and switch the current player by
 * calling signIn again with a saved token, since SocialLooms acts for whoever is signed in. Two
 * pure tests check code parsing and the queue's recovery rules without any player, and the last
 * two drive the same flows through the screens, with a Screen and its NavHostController, then read
 * the recorded runs back.
 */
package com.soltazo.loomwing

import androidx.navigation.NavHostController
import co.soltazo.id.AddFriendStatus
import co.soltazo.id.AgeBand
import com.soltazo.loomwing.core.Design
import com.soltazo.loomwing.core.Difficulty
import com.soltazo.loomwing.core.GhostWeave
import com.soltazo.loomwing.core.Maker
import com.soltazo.loomwing.core.Pace
import com.soltazo.loomwing.core.WeaveResult
import com.soltazo.loomwing.data.DuelResultConflictException
import com.soltazo.loomwing.data.MadeLoom
import com.soltazo.loomwing.data.PendingSocialRun
import com.soltazo.loomwing.data.SaveData
import com.soltazo.loomwing.data.SocialLooms
import com.soltazo.loomwing.data.SocialQueue
import com.soltazo.loomwing.data.SocialRun
import com.soltazo.loomwing.ui.Routes
import java.util.UUID
import kotlinx.coroutines.delay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The social jobs through the app's own AppGraph, SoltazoId kit, SocialLooms and SocialOutbox, on
 * the in-memory Firebase stand-ins. Each player signs in with a Google token of its own through
 * SoltazoId, so players made by earlier tests in this JVM never mix in.
 */
@RunWith(RobolectricTestRunner::class)
class SocialTest {
    /**
     * The app's graph, whose socialOutbox and store the outbox tests read.
     */
    private val graph = (RuntimeEnvironment.getApplication() as LoomwingApp).graph
    /**
     * A getter, so it always reads the current SoltazoId; the !! fails the test if the app has
     * none.
     */
    private val id get() = graph.soltazoId!!.id

    /**
     * A random token gives each call a player that no other test in this JVM has used.
     */
    private fun token() = "social-${UUID.randomUUID()}"

    /**
     * A brisk ghost weave at the first difficulty, the board used for every duel here.
     */
    private fun weave() = GhostWeave.create(Pace.BRISK, Difficulty.entries.first())

    @Test
    fun publishedLevelOpensByCodeWithItsRecordedRunAndLeavesWhenRetired() = onMain {
        val maker = token()
        val owner = signIn(maker).uid
        // Published as public, the level must show both on the owner's tab and on the community
        // tab.
        val shared = SocialLooms.publish(Design(name = "Kite"), isPublic = true, owner = owner)
        assertTrue(SocialLooms.levels(mine = true).items.any { it.code == shared.code })
        assertTrue(SocialLooms.levels(mine = false).items.any { it.code == shared.code })

        // From here the calls act for a second player, who opens the level by code.
        val player = signIn(token()).uid
        // A pasted share text, lower case and spaced, opens the same level.
        val typed = "Loomwing level: " + shared.code.lowercase().chunked(4).joinToString(" ")
        val opened = SocialLooms.level(typed)!!
        assertEquals(owner to "Kite", opened.owner to opened.design.name)
        val run = WeaveResult(cleared = true, ms = 42_000, score = 1_200, progress = 100)
        // The run is recorded under the player's uid, and runs returns exactly that one run.
        SocialLooms.recordLevel(opened.code, player, run)
        assertEquals(listOf(SocialRun(player, run)), SocialLooms.runs(opened.code))

        // Unlisted, it leaves the community tab but stays on the owner's; retired, it is gone.
        signIn(maker)
        SocialLooms.setPublic(shared.code, false)
        assertFalse(SocialLooms.levels(mine = false).items.any { it.code == shared.code })
        assertTrue(SocialLooms.levels(mine = true).items.any { it.code == shared.code })
        // Retiring goes through the outbox with the owner's uid; afterwards the level no longer
        // opens by code or lists for the owner.
        graph.socialOutbox.retire("level", shared.code, owner)
        assertNull(SocialLooms.level(shared.code))
        assertFalse(SocialLooms.levels(mine = true).items.any { it.code == shared.code })
    }

    @Test
    fun duelResultGoesThroughTheOutboxOnce() = onMain {
        val challenger = token()
        // Both players are made first so the rival's uid exists; signIn(challenger) then makes the
        // owner current for createDuel.
        val owner = signIn(challenger).uid
        val other = token()
        val rival = signIn(other).uid
        signIn(challenger)
        val duel = SocialLooms.createDuel(weave(), owner, rival)

        signIn(other)
        // The rival accepts, and the duel's status becomes accepted.
        assertEquals("accepted", SocialLooms.acceptDuel(duel.code).status)
        // As PlayScreen: reserve the duel, then finishDuel queues the result and the outbox sends it.
        assertTrue(graph.socialOutbox.reserveDuel(duel.code, rival))
        assertFalse(graph.socialOutbox.reserveDuel(duel.code, rival))
        val result = WeaveResult(cleared = true, ms = 61_000, score = 900, progress = 100)
        // enqueue returns a job that is joined; sending happens later, so the test polls until the
        // result lands.
        graph.socialOutbox.enqueue("duel", duel.code, rival, result).join()
        while (SocialLooms.duelResults(duel.code).isEmpty()) delay(50)
        assertEquals(listOf(SocialRun(rival, result)), SocialLooms.duelResults(duel.code))
        // Once the outbox has sent, the pending queue empties and the reserved duel is cleared.
        while (graph.store.data.value!!.pendingSocial.isNotEmpty()) delay(50)
        assertNull(graph.store.data.value!!.activeSocialDuel)

        // The first result stands: the same one again is fine, another one is a conflict.
        SocialLooms.recordDuel(duel.code, rival, result)
        val conflict = runCatching { SocialLooms.recordDuel(duel.code, rival, result.copy(ms = 1_000)) }
        assertTrue(conflict.exceptionOrNull() is DuelResultConflictException)
        signIn(challenger)
        // Back as the challenger, the duel still reads as accepted in their own list.
        assertEquals("accepted", SocialLooms.myDuels().items.single { it.code == duel.code }.status)
    }

    @Test
    fun openDuelTakesItsFirstAcceptorOnly() = onMain {
        val owner = signIn(token()).uid
        val duel = SocialLooms.createDuel(weave(), owner)
        // A duel made without a rival has an empty recipient, open to whoever accepts first.
        assertEquals("", duel.recipient)
        val first = signIn(token()).uid
        assertEquals(first, SocialLooms.acceptDuel(duel.code).recipient)
        signIn(token())
        // A third player's late accept fails with IllegalStateException, and the first acceptor
        // stays the recipient.
        val late = runCatching { SocialLooms.acceptDuel(duel.code) }.exceptionOrNull()
        assertTrue(late is IllegalStateException)
        assertEquals(first, SocialLooms.duel(duel.code)!!.recipient)
    }

    @Test
    fun invitationIsSeenByTheFriendAndDismissed() = onMain {
        val maker = token()
        val owner = signIn(maker).uid
        val guest = token()
        val friend = signIn(guest).uid
        val stranger = signIn(token()).uid
        signIn(maker)
        val duel = SocialLooms.createDuel(weave(), owner)
        // The owner invites the friend to the duel by its code.
        SocialLooms.invite(friend, "duel", duel.code)

        signIn(guest)
        // Only the creator may invite to a share.
        assertTrue(runCatching { SocialLooms.invite(stranger, "duel", duel.code) }.isFailure)
        // The friend has exactly one invitation, from the owner, naming the duel's kind and code.
        val invite = SocialLooms.invites().items.single()
        assertEquals(listOf(owner, "duel", duel.code), listOf(invite.from, invite.kind, invite.code))
        assertEquals(owner, SocialLooms.duel(invite.code)!!.owner)
        // Dismissing it by id leaves the friend's list empty.
        SocialLooms.dismissInvite(invite.id)
        assertTrue(SocialLooms.invites().items.isEmpty())
    }

    @Test
    fun friendsAddedThroughSoltazoIdAreListedBothWays() = onMain {
        val first = token()
        val a = signIn(first).uid
        // A's tag is read while a is signed in, as b needs it to send the request.
        val aTag = id.player.value!!.tag
        val second = token()
        val b = signIn(second).uid
        // B sends the request by a's tag and gets SENT; b's own tag is read right after.
        assertEquals(AddFriendStatus.SENT, id.addFriend(aTag))
        val bTag = id.player.value!!.tag
        signIn(first)
        // Before a accepts, b is not listed among a's friends.
        assertTrue(SocialLooms.friends().none { it.uid == b })
        id.acceptFriend(b)
        // After accepting, a sees only b, with b's tag, and b in turn sees only a.
        assertEquals(listOf(b to bTag), SocialLooms.friends().map { it.uid to it.tag })
        signIn(second)
        assertEquals(listOf(a to aTag), SocialLooms.friends().map { it.uid to it.tag })
    }

    @Test
    fun shareCodesAreReadFromPastedTextOfTheirKind() {
        // A kind word before the code is accepted in any case, spaces and a trailing newline are
        // dropped and the code comes out upper case.
        assertEquals("AB12CD34", SocialLooms.normalizeCode("  loomwing DUEL:  ab12 cd34 \n", "duel"))
        assertEquals("AB12CD34", SocialLooms.normalizeCode("ab12cd34", "level"))
        // A prefix naming another kind yields null.
        assertNull(SocialLooms.normalizeCode("Loomwing level: AB12CD34", "duel"))
        // Seven or nine characters, or a hyphen inside, also yield null.
        assertNull(SocialLooms.normalizeCode("AB12CD3"))
        assertNull(SocialLooms.normalizeCode("AB12CD345"))
        assertNull(SocialLooms.normalizeCode("AB12-CD34"))
    }

    @Test
    fun anAbandonedDuelIsQueuedAndADuelKeepsItsFirstResult() {
        // A duel still reserved at start-up was left mid-run: it goes out as the reserved (lost) run.
        val reserved = PendingSocialRun("duel", "AB12CD34", "u1", false, 0, 0, 0, "t1")
        // recover moves the still-reserved duel into pendingSocial as is, a lost run with zeros,
        // and clears activeSocialDuel.
        val recovered = SocialQueue.recover(SaveData(activeSocialDuel = reserved))
        assertEquals(listOf(reserved) to null, recovered.pendingSocial to recovered.activeSocialDuel)
        val won = reserved.copy(cleared = true, ms = 5_000, score = 10, progress = 100, token = "t2")
        // Completing the same duel with a win leaves the queued lost run alone: a duel keeps its
        // first result.
        assertEquals(listOf(reserved), SocialQueue.complete(recovered, won).pendingSocial)
        // A level run replaces the queued run of the same level instead.
        val level = won.copy(kind = "level")
        val better = level.copy(ms = 4_000, token = "t3")
        // For a level, the later run with the same code replaces the one already queued.
        assertEquals(listOf(better), SocialQueue.complete(SocialQueue.complete(SaveData(), level), better).pendingSocial)
    }

    @Test
    fun socialCallsRefuseChildrenAndSignedOutPlayers() = onMain {
        // A child player is refused creating a duel and reading invites.
        signIn(token(), AgeBand.CHILD)
        val refused = runCatching { SocialLooms.createDuel(weave(), id.requireUser().uid) }
        assertTrue(refused.exceptionOrNull() is IllegalStateException)
        assertTrue(runCatching { SocialLooms.invites() }.isFailure)
        // The friend list and retiring need no age band.
        assertEquals(emptyList<Any>(), SocialLooms.friends())
        id.signOut()
        // Once signed out, uid is null and listing community levels throws IllegalStateException.
        assertNull(SocialLooms.uid())
        assertTrue(runCatching { SocialLooms.levels(mine = false) }.exceptionOrNull() is IllegalStateException)
    }

    /** Through the screens: the maker's share publishes the loom; another player opens it by code, plays it and is recorded. */
    @Test
    fun aLoomPublishedFromTheMakerIsOpenedByCodePlayedAndRecorded() {
        onMain { signIn(token()) }
        val d = Design(name = "Shared")
        // The seeded loom carries a wovenKey so the maker offers to share it.
        onMain { graph.store.update { it.copy(firstLoomDone = true, made = listOf(MadeLoom("own", Maker.encode(d), true, wovenKey = Maker.key(d)))) } }
        val screen = Screen()
        fun str(res: Int) = screen.activity.getString(res)
        screen.tap(str(R.string.tap_to_begin))
        screen.tap(str(R.string.maker))
        screen.tap(str(R.string.maker_share))
        screen.tap(str(R.string.social_publish_public))
        // The published code is read through SocialLooms as the owner, then must appear on screen.
        val code = onMain { SocialLooms.levels(mine = true) }.items.single().code
        assertTrue(screen.texts().toString(), screen.showsSoon(code))

        // Switching to a new player while the Screen stays open makes the open and the run theirs.
        val player = onMain { signIn(token()).uid }
        screen.remembered<NavHostController>().navigate(Routes.social())
        screen.idle()
        screen.tap(str(R.string.social_join_level))
        screen.type(code)
        screen.tap(str(R.string.social_open))
        assertTrue(screen.showsSoon("Shared"))
        screen.tap(str(R.string.play))
        screen.weaveAll(screen.controller())
        // The run is sent off the main thread, so the test waits until it is recorded, then checks
        // it is the new player's only.
        screen.waitFor { onMain { SocialLooms.runs(code) }.isNotEmpty() }
        assertEquals(listOf(player), onMain { SocialLooms.runs(code) }.map { it.uid })
    }

    /** Through the screens: a duel sent to a player is opened by code, accepted, played and its result recorded. */
    @Test
    fun aDuelSentToAPlayerIsOpenedByCodeAcceptedPlayedAndRecorded() {
        val rivalToken = token()
        val rival = onMain { signIn(rivalToken).uid }
        // The duel is created by a new player naming the rival, then the rival is signed in again
        // before the Screen starts.
        val duel = onMain { SocialLooms.createDuel(weave(), signIn(token()).uid, rival) }
        onMain { signIn(rivalToken) }
        val screen = Screen()
        screen.remembered<NavHostController>().navigate(Routes.social("duels"))
        screen.idle()
        screen.tap(screen.activity.getString(R.string.social_join_duel))
        screen.type(duel.code)
        screen.tap(screen.activity.getString(R.string.social_open))
        // Opening the code shows the accept-and-play button, which starts the duel.
        assertTrue(screen.showsSoon(screen.activity.getString(R.string.social_accept_play)))
        screen.tap(screen.activity.getString(R.string.social_accept_play))
        screen.weaveAll(screen.controller())
        // The result is sent off the main thread; the test waits for it and checks that only the
        // rival's run is listed.
        screen.waitFor { onMain { SocialLooms.duelResults(duel.code) }.isNotEmpty() }
        assertEquals(listOf(rival), onMain { SocialLooms.duelResults(duel.code) }.map { it.uid })
    }
}
