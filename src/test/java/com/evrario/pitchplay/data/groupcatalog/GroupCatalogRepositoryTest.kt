/*
 * Tests the group catalog repository end to end: each test drives one or more accounts from the
 * GroupAccounts base against one replacement server, then checks both the repository's state and
 * the server's stored groups and catalog. Group actions go in a fixed order. A preview call fills
 * state.preview, and only confirmPreview sends it; the resulting queue state is then read through
 * queue(). Refusals show up as "Group action needs attention: " followed by the server's code, and
 * the tests assert on that text. The tests cover curator rules, join requests, per-change proposal
 * reviews, adoption into private sync, and queue recovery after sign-out, refusals and interrupted
 * sends.
 */
package com.evrario.pitchplay.data.groupcatalog

import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Robolectric supplies the Android framework, and the plain Application config means PitchPlayApp
 * is not created for these tests.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class GroupCatalogRepositoryTest : GroupAccounts() {
    @Test
    fun createGroupMakesTheCreatorItsCurator() = runBlocking {
        val ada = member("ada")
        ada.groups.createGroup("choir", "Choir")
        assertEquals("Group created. You are its curator.", ada.state.message)
        // The creator's group list holds exactly one entry, and its curator field is ada's account
        // id as recorded in ids.
        assertEquals(listOf(GroupCatalogRepository.Group(choirId, "Choir", ids.getValue("ada"))), ada.state.groups)
        // isCurator answers for the active group, so a group must be selected before the check.
        ada.groups.selectGroup(choirId)
        assertTrue(ada.groups.isCurator())
    }

    @Test
    fun listGroupsAndJoinRequestsShowsEachAccountItsOwnSide() = runBlocking {
        val ada = member("ada").apply { groups.createGroup("choir", "Choir") }
        // bob refreshes after requesting, so his own state reflects the request he just sent.
        val bob = member("bob").apply { groups.requestJoin("choir"); groups.refreshGroups() }
        ada.groups.refreshGroups()
        assertEquals(listOf("Choir"), ada.state.groups.map { it.name })
        // The curator sees the request by the requester's username.
        assertEquals("bob", ada.state.joinRequests.single().asJsonObject["username"].asString)
        // The requester is no member yet, but sees the request waiting.
        assertEquals(emptyList<GroupCatalogRepository.Group>(), bob.state.groups)
        assertEquals("pending", bob.state.joinRequests.single().asJsonObject["state"].asString)
    }

    @Test
    fun requestToJoinReachesTheCurator() = runBlocking {
        val ada = member("ada").apply { groups.createGroup("choir", "Choir") }
        val bob = member("bob")
        bob.groups.requestJoin("choir")
        assertEquals("Join request sent. The curator decides.", bob.state.message)
        ada.groups.selectGroup(choirId)
        val request = ada.state.joinRequests.single().asJsonObject
        // The request record is checked field by field: groupId, userId and state, each read as a
        // string.
        assertEquals(listOf(choirId, ids.getValue("bob"), "pending"), listOf("groupId", "userId", "state").map { request[it].asString })
        // A request for an unknown short name is refused and changes nothing.
        bob.groups.requestJoin("orchestra")
        assertEquals("Group action needs attention: group_not_found", bob.state.message)
    }

    @Test
    fun openGroupLoadsCatalogProposalsAndJoinRequests() = runBlocking {
        // choir() returns two accounts: the first acts as curator and the second as proposer in
        // these tests.
        val (ada, bob) = choir()
        bob.propose()
        member("cy").groups.requestJoin("choir")
        ada.groups.selectGroup(choirId)
        assertEquals(choirId, ada.state.active)
        // The catalog revision is "0" while no proposal has been accepted yet.
        assertEquals("0", ada.state.catalog["revision"].asString)
        assertEquals("open", ada.proposal["status"].asString)
        assertEquals(listOf("cy"), ada.state.joinRequests.map { it.asJsonObject["username"].asString })
    }

    @Test
    fun curatorAcceptsOneJoinRequestAndDeclinesAnother() = runBlocking {
        val ada = member("ada").apply { groups.createGroup("choir", "Choir") }
        val bob = member("bob").apply { groups.requestJoin("choir") }
        val cy = member("cy").apply { groups.requestJoin("choir") }
        ada.groups.selectGroup(choirId)
        // Keying the requests by username lets each decision target a specific request id,
        // whatever order the list comes in.
        val requests = ada.state.joinRequests.associate { it.asJsonObject["username"].asString to it.asJsonObject }
        ada.groups.decideJoin(requests.getValue("bob")["id"].asString, true)
        ada.groups.decideJoin(requests.getValue("cy")["id"].asString, false)
        // Decided requests stay in the curator's list in their original order, now showing their
        // final state.
        assertEquals(listOf("accepted", "declined"), ada.state.joinRequests.map { it.asJsonObject["state"].asString })
        bob.groups.refreshGroups()
        cy.groups.refreshGroups()
        assertEquals(listOf("Choir"), bob.state.groups.map { it.name })
        assertEquals(emptyList<GroupCatalogRepository.Group>(), cy.state.groups)
    }

    @Test
    fun curatorAddsAndRemovesAMemberByAccountId() = runBlocking {
        val ada = member("ada").apply { groups.createGroup("choir", "Choir"); groups.selectGroup(choirId) }
        val cy = member("cy")
        // setMember takes an account id rather than a username; true adds the account and false
        // removes it.
        ada.groups.setMember(ids.getValue("cy"), true)
        cy.groups.refreshGroups()
        assertEquals(listOf("Choir"), cy.state.groups.map { it.name })
        ada.groups.setMember(ids.getValue("cy"), false)
        assertEquals("Member removed.", ada.state.message)
        cy.groups.refreshGroups()
        assertEquals(emptyList<GroupCatalogRepository.Group>(), cy.state.groups)
    }

    @Test
    fun curatorHandsTheRoleToAMember() = runBlocking {
        val (ada, bob) = choir()
        // After the transfer, ada stops being curator at once, and the server's group record names
        // bob's id.
        ada.groups.transferCurator(ids.getValue("bob"))
        assertFalse(ada.groups.isCurator())
        assertEquals(ids.getValue("bob"), server.groups.group("choir")["curator"].asString)
        // bob only sees the new role after refreshing his groups.
        bob.groups.refreshGroups()
        assertTrue(bob.groups.isCurator())
    }

    @Test
    fun proposeFieldsAndMarkersAsAPreviewThenConfirm() = runBlocking {
        val (ada, bob) = choir()
        // Loading the markers supplies the marker uuid that the contribution refers to. isNew
        // marks a marker the catalog does not hold yet.
        bob.groups.loadMarkers("song1")
        val marker = bob.state.markers.single()
        assertTrue(marker.isNew)
        // Song fields are named in one set, and marker fields are keyed by marker uuid. Four
        // fields in total produce four separate changes.
        bob.groups.previewContribution("song1", setOf("title", "lyrics"), null, mapOf(marker.uuid to setOf("positionMs", "label")))
        val preview = bob.state.preview!!
        // The preview's action names the group endpoint, "proposals", that the body will be sent
        // to.
        assertEquals("proposals", preview.action)
        // Nothing reaches the group before the confirmation.
        ada.groups.selectGroup(choirId)
        assertEquals(0, ada.state.proposals.getAsJsonObject("proposals").size())
        bob.groups.confirmPreview()
        assertEquals("Group actions sent.", bob.state.message)
        assertNull(bob.state.preview)
        ada.groups.selectGroup(choirId)
        val proposal = ada.proposal
        assertEquals(ids.getValue("bob"), proposal["owner"].asString)
        // Each change carries its own target field, so the sorted field lists must match one to
        // one.
        assertEquals(listOf("title", "lyrics", "positionMs", "label").sorted(),
            proposal.getAsJsonObject("changes").entrySet().map { it.value.asJsonObject.getAsJsonObject("target")["field"].asString }.sorted())
        // A new proposal starts with every change decided as "submitted".
        assertTrue(proposal.getAsJsonObject("decisions").keySet().all { proposal.decision(it) == "submitted" })
        // Confirming leaves one queued operation, already receipted by the server.
        assertEquals(listOf("receipted"), bob.queue())
    }

    @Test
    fun curatorReviewsEachChangeWithAReason() = runBlocking {
        val (ada, bob) = choir()
        bob.propose()
        ada.groups.selectGroup(choirId)
        val proposal = ada.proposal
        // change(field) looks up a change id by field name. Here three changes are accepted and
        // lyrics is declined with a reason.
        val accept = setOf(proposal.change("title"), proposal.change("positionMs"), proposal.change("label"))
        ada.groups.previewReview(ada.proposalId, accept, setOf(proposal.change("lyrics")), "Keep the original lyrics")
        ada.groups.confirmPreview()
        val song = server.groups.catalog("choir").getAsJsonObject("songs").getAsJsonObject("song1")
        assertEquals("Blue Hour", song["title"].asString)
        // Only the declined lyrics are missing from the catalog song; the accepted title and
        // marker position are applied.
        assertFalse(song.has("lyrics"))
        assertEquals(12_000L, song.getAsJsonObject("markers").entrySet().single().value.asJsonObject["positionMs"].asLong)
        // The owner sees each decision and the reason.
        bob.groups.selectGroup(choirId)
        val decided = bob.proposal
        assertEquals("declined", decided.decision(decided.change("lyrics")))
        assertEquals("Keep the original lyrics", decided.getAsJsonObject("decisions").getAsJsonObject(decided.change("lyrics"))["reason"].asString)
        assertEquals("accepted", decided.decision(decided.change("title")))
        // Once every change has a decision, the proposal's status is "closed".
        assertEquals("closed", decided["status"].asString)
    }

    @Test
    fun ownerWithdrawsOwnProposal() = runBlocking {
        val (ada, bob) = choir()
        bob.propose()
        bob.groups.selectGroup(choirId)
        assertTrue(bob.groups.isOwnProposal(bob.proposal))
        // A withdrawal is previewed and confirmed just like a review.
        bob.groups.previewWithdrawal(bob.proposalId, "Wrong song")
        bob.groups.confirmPreview()
        ada.groups.selectGroup(choirId)
        assertFalse(ada.groups.isOwnProposal(ada.proposal))
        assertEquals("closed", ada.proposal["status"].asString)
        // Withdrawing sets every change's decision to "withdrawn", as seen from the curator's
        // side.
        assertTrue(ada.proposal.getAsJsonObject("decisions").keySet().all { ada.proposal.decision(it) == "withdrawn" })
    }

    @Test
    fun adoptCatalogChangesIntoThePrivateLibrary() = runBlocking {
        val (ada, bob) = choir()
        bob.propose()
        ada.groups.selectGroup(choirId)
        val proposal = ada.proposal
        val accepted = setOf(proposal.change("title"), proposal.change("lyrics"), proposal.change("positionMs"), proposal.change("label"))
        // An empty reason is accepted here because no change is declined.
        ada.groups.previewReview(ada.proposalId, accepted, emptySet(), "")
        ada.groups.confirmPreview()
        // ada takes the title and the marker into her own library and leaves the lyrics for later.
        val decisions = mapOf(proposal.change("title") to "used", proposal.change("positionMs") to "used",
            proposal.change("label") to "used", proposal.change("lyrics") to "later")
        // The adoption map marks each change as "used" or "later"; only the "used" ones go into
        // the preview body.
        ada.groups.previewAdoption("song1", decisions)
        val preview = ada.state.preview!!
        assertEquals("adopt", preview.action)
        // The body groups changes by song part, so positionMs and label both fall under "markers".
        // Lyrics, marked "later", does not appear.
        assertEquals(setOf("title", "markers"), JsonParser.parseString(preview.body).asJsonObject.getAsJsonObject("changes").keySet())
        ada.groups.confirmPreview()
        assertEquals("Adoption queued for private sync.", ada.state.message)
        // Adoption goes through private sync, so syncNow must run before the cloud snapshot and
        // the device show the new title.
        ada.device.sync.syncNow()
        val song = server.cloud.snapshot("ada").getAsJsonObject("songs").getAsJsonObject("song1")
        assertEquals("Blue Hour", song["title"].asString)
        assertEquals("Chorus", song.getAsJsonObject("markers").entrySet().single().value.asJsonObject["label"].asString)
        assertEquals("Blue Hour", ada.device.title("song1"))
        // The lyrics stay unset locally because they were left for later.
        assertNull(ada.device.db.songDao().getById("song1")!!.lyrics)
        // The catalog now shows ada's decisions for the song.
        ada.groups.selectGroup(choirId)
        assertEquals(decisions, ada.state.adoption["song1"])
        assertTrue(ada.state.ancestry.containsKey("song1"))
        // appliedChanges holds exactly the change ids marked "used".
        assertEquals(decisions.filterValues { it == "used" }.keys, ada.state.appliedChanges["song1"])
    }

    @Test
    fun retryQueuedSendsActionsConfirmedWhileSignedOut() = runBlocking {
        val (ada, bob) = choir()
        bob.groups.loadMarkers("song1")
        bob.groups.previewContribution("song1", setOf("title"), null, emptyMap())
        // Signing out before confirming makes the send fail with auth_required, and the action
        // stays in the queue.
        bob.device.accounts.signOut()
        bob.groups.confirmPreview()
        assertEquals("Group actions are queued until you sign in or an allowed connection is available.", bob.state.message)
        assertEquals(listOf("auth_required"), bob.queue())
        bob.device.accounts.signIn("bob", "secret", "Device")
        // After signing in again, retryQueued sends the parked action, and the server ends up with
        // one proposal.
        bob.groups.retryQueued()
        assertEquals(listOf("receipted"), bob.queue())
        ada.groups.selectGroup(choirId)
        assertEquals(1, ada.state.proposals.getAsJsonObject("proposals").size())
    }

    @Test
    fun onlyTheCuratorDecidesAndOnlyMembersOpenTheGroup() = runBlocking {
        val (ada, bob) = choir()
        val cy = member("cy").apply { groups.requestJoin("choir") }
        bob.groups.selectGroup(choirId)
        // A member who is not curator is refused with curator_required, both when adding a member
        // and when deciding a join request.
        bob.groups.setMember(ids.getValue("cy"), true)
        assertEquals("Group action needs attention: curator_required", bob.state.message)
        ada.groups.selectGroup(choirId)
        // The request id comes from ada's state, because bob's state does not hold the curator's
        // list.
        bob.groups.decideJoin(ada.state.joinRequests.single().asJsonObject["id"].asString, true)
        assertEquals("Group action needs attention: curator_required", bob.state.message)
        cy.groups.selectGroup(choirId)
        // cy has only requested to join, so opening the group fails with not_member and no group
        // becomes active.
        assertEquals("Group action needs attention: not_member", cy.state.message)
        assertNull(cy.state.active)
        // The curator cannot leave before handing the role over.
        ada.groups.setMember(ids.getValue("ada"), false)
        assertEquals("Group action needs attention: curator_must_transfer", ada.state.message)
    }

    @Test
    fun refusedActionIsParkedAndTheRestOfTheQueueIsSent() = runBlocking {
        val (ada, bob) = choir()
        bob.propose()
        ada.groups.selectGroup(choirId)
        val proposal = ada.proposal
        // Declining needs a reason: the server refuses this one.
        ada.groups.previewReview(ada.proposalId, emptySet(), setOf(proposal.change("lyrics")), " ")
        ada.groups.confirmPreview()
        assertEquals("Group action needs attention: reason_required", ada.state.message)
        ada.groups.previewReview(ada.proposalId, setOf(proposal.change("title")), emptySet(), "")
        ada.groups.confirmPreview()
        // The refused action is parked as needs_review, and the later action is still sent and
        // receipted.
        assertEquals(listOf("needs_review", "receipted"), ada.queue())
        assertEquals("Blue Hour", server.groups.catalog("choir").getAsJsonObject("songs").getAsJsonObject("song1")["title"].asString)
    }

    @Test
    fun resendAfterAnInterruptedSendIsAnsweredOnce() = runBlocking {
        val (ada, bob) = choir()
        bob.groups.previewContribution("song1", setOf("title"), null, emptyMap())
        val preview = bob.state.preview!!
        // The process stopped after the server took the proposal but before the receipt was kept.
        bob.groups.confirmPreviewBlock(JsonParser.parseString(preview.body).asJsonObject["id"].asString, preview)
        val operation = bob.groups.queued().single()
        // The operation is marked as sending and delivered straight through the client with its
        // generation, so the server holds it while the local record never got a receipt.
        bob.groups.dao.markSending(operation.operationId)
        bob.groups.client.group(ids.getValue("bob"), choirId, "proposals", operation.generation,
            JsonParser.parseString(operation.payloadJson).asJsonObject)
        // The retry sends the same operation again; the server ends up with exactly one proposal,
        // and the local entry becomes receipted.
        bob.groups.retryQueued()
        assertEquals(listOf("receipted"), bob.queue())
        ada.groups.selectGroup(choirId)
        assertEquals(1, ada.state.proposals.getAsJsonObject("proposals").size())
    }

    @Test
    fun acceptedLyricExcerptReplacesCodePointsOfTheCatalogText() = runBlocking {
        val (ada, bob) = choir()
        bob.propose()
        ada.groups.selectGroup(choirId)
        ada.groups.previewReview(ada.proposalId, setOf(ada.proposal.change("lyrics")), emptySet(), "")
        ada.groups.confirmPreview()
        bob.groups.selectGroup(choirId)
        // "Sing 😀 softly": code points 5..6 are the emoji.
        bob.propose(Triple(5, 6, "♪"))
        ada.groups.selectGroup(choirId)
        val second = ada.state.proposals.getAsJsonObject("proposals").entrySet()
            .first { it.value.asJsonObject.getAsJsonObject("changes").toString().contains("\"entity\":\"lyrics\"") }
        ada.groups.previewReview(second.key, setOf(second.value.asJsonObject.change("text")), emptySet(), "")
        ada.groups.confirmPreview()
        assertEquals("Sing ♪ softly", server.groups.catalog("choir").getAsJsonObject("songs").getAsJsonObject("song1")["lyrics"].asString)
    }

    @Test
    fun adoptionPreviewOfAnOlderCatalogRevisionIsRefused() = runBlocking {
        val (ada, bob) = choir()
        bob.propose()
        ada.groups.selectGroup(choirId)
        val title = ada.proposal.change("title")
        ada.groups.previewReview(ada.proposalId, setOf(title), emptySet(), "")
        ada.groups.confirmPreview()
        bob.groups.selectGroup(choirId)
        // bob selected the group after the first review. This second accepted review moves the
        // catalog one revision past what bob is showing.
        ada.groups.previewReview(ada.proposalId, setOf(ada.proposal.change("lyrics")), emptySet(), "")
        ada.groups.confirmPreview()
        // bob still shows revision 1; the catalog is at revision 2.
        bob.groups.previewAdoption("song1", mapOf(title to "used"))
        // The stale revision is refused before any preview is set.
        assertEquals("Group action needs attention: catalog_changed", bob.state.message)
        assertNull(bob.state.preview)
    }
}
