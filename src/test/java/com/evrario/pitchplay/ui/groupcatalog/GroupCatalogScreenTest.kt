/*
 * Tests the group catalog screen with members built by member() and choir(), checking the results
 * against the catalog held by server. Each test first prepares group state through a member's
 * groups API inside runBlocking. It then shows the screen for one member and waits on that
 * member's state, because refreshes, reviews and submissions all finish asynchronously. The cases
 * cover a join request accepted from another member's side, a curator confirming a proposal, and a
 * member offering lyrics where checking the full-lyrics box replaces an earlier excerpt.
 */
package com.evrario.pitchplay.ui.groupcatalog

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInputSelection
import androidx.compose.ui.text.TextRange
import com.evrario.pitchplay.data.groupcatalog.GroupAccounts
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class GroupCatalogScreenTest : GroupAccounts() {
    @get:Rule
    val compose = createComposeRule()

    /**
     * Scrolls the screen's scrollable container until a node with that text is in view. onNode
     * expects exactly one such container.
     */
    private fun scrollTo(text: String) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))

    @Test
    fun refreshGroupsShowsAGroupWhoseCuratorAcceptedTheJoinRequestElsewhere() {
        // Ada creates the choir and Bob asks to join before the screen exists, so Bob's first
        // refresh still sees only a pending request.
        val (ada, bob) = runBlocking { member("ada").apply { groups.createGroup("choir", "Choir") } to member("bob").apply { groups.requestJoin("choir") } }
        compose.setContent { GroupCatalogScreen(bob.groups, onBack = {}) }
        // The screen refreshes when it opens; waiting for that refresh's message puts the
        // acceptance below after it.
        compose.waitUntil(10_000) { bob.state.message == "Groups refreshed." }
        // Ada accepts the single pending request by its id, away from Bob's screen, so Bob's
        // screen can show the group only after another refresh.
        runBlocking { ada.groups.selectGroup(choirId); ada.groups.decideJoin(ada.state.joinRequests.single().asJsonObject["id"].asString, true) }
        // Right after the acceptance, Choir is still absent because Bob's screen has not refreshed
        // yet.
        compose.onNodeWithText("Choir").assertDoesNotExist()
        compose.onNodeWithText("Refresh groups").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Choir").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun curatorReviewsAProposalOnTheScreenAndConfirmsIt() {
        // Bob proposes before Ada's screen opens; the test keeps only the first member of the
        // pair, the curator.
        val ada = runBlocking { choir().also { (_, bob) -> bob.propose() }.first }
        compose.setContent { GroupCatalogScreen(ada.groups, onBack = {}) }
        compose.onNodeWithText("Choir").performClick()
        // Waits until exactly one proposal has loaded under the proposals key.
        compose.waitUntil(10_000) { ada.state.proposals.getAsJsonObject("proposals")?.size() == 1 }
        scrollTo("Submit Decisions")
        // Accepting the new marker's label also accepts its position, which the label depends on.
        compose.onAllNodesWithText("Accept").onLast().performClick()
        compose.onNodeWithText("Submit Decisions").performClick()
        // Submitting decisions only builds a preview; nothing is sent until the preview is
        // confirmed.
        compose.waitUntil(10_000) { ada.state.preview != null }
        scrollTo("Confirm submission")
        compose.onNodeWithText("Confirm submission").performClick()
        compose.waitUntil(10_000) { ada.state.message == "Group actions sent." }
        val song = server.groups.catalog("choir").getAsJsonObject("songs").getAsJsonObject("song1")
        // Song1 in the catalog must end with exactly one marker that holds both the accepted label
        // and its 12000 ms position.
        assertEquals(JsonParser.parseString("{\"positionMs\":12000,\"label\":\"Chorus\"}"), song.getAsJsonObject("markers").entrySet().single().value)
    }

    @Test
    fun checkingFullLyricsDropsAnExcerptSelectedBeforeFromTheOffer() {
        val bob = runBlocking {
            val (ada, bob) = choir()
            bob.propose()
            ada.groups.selectGroup(choirId)
            // Ada accepts only the lyrics change of Bob's proposal and confirms it, so song1 in
            // the catalog has lyrics that Bob can offer from.
            ada.groups.previewReview(ada.proposalId, setOf(ada.proposal.change("lyrics")), emptySet(), "")
            ada.groups.confirmPreview()
            bob
        }
        compose.setContent { GroupCatalogScreen(bob.groups, onBack = {}) }
        compose.waitUntil(10_000) { bob.state.message == "Groups refreshed." }
        compose.onNodeWithText("Choir").performClick()
        // Waits until Bob's loaded catalog has lyrics on song1.
        compose.waitUntil(10_000) { bob.state.catalog.getAsJsonObject("songs")?.getAsJsonObject("song1")?.has("lyrics") == true }
        scrollTo("Offer selected content")
        compose.onNode(hasText("Blue Hour") and hasClickAction()).performClick()
        scrollTo("Sing 😀 softly")
        // Selects the first four characters of the catalog lyrics as an excerpt.
        compose.onNode(hasText("Catalog lyrics")).performTextInputSelection(TextRange(0, 4))
        // The third box is "Full lyrics": checking it hides the excerpt editor.
        compose.onAllNodes(isToggleable())[2].performScrollTo().performClick()
        scrollTo("Review proposal")
        compose.onNodeWithText("Review proposal").performClick()
        compose.waitUntil(10_000) { bob.state.preview != null }
        val changes = JsonParser.parseString(bob.state.preview!!.body).asJsonObject.getAsJsonArray("changes")
        // The preview's changes all target the song entity alone, so the excerpt selected earlier
        // is not offered.
        assertEquals(listOf("song"), changes.map { it.asJsonObject.getAsJsonObject("target")["entity"].asString })
    }
}
