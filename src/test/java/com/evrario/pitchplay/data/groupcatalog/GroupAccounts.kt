package com.evrario.pitchplay.data.groupcatalog

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.evrario.pitchplay.data.personalsync.SyncDevice
import com.google.gson.JsonObject
import org.junit.After
import stubs.server.ReplacementServer

/** Accounts of the group catalog tests, each on its own device, against the replacement server. */
abstract class GroupAccounts {
    protected val server = ReplacementServer.start()
    protected val context = ApplicationProvider.getApplicationContext<Context>()
    protected val ids = listOf("ada", "bob", "cy").associateWith { server.cloud.addAccount(it, "secret") }
    private val members = mutableListOf<Member>()

    /** One account on its own device, wired as PitchPlayApp wires the repositories. */
    inner class Member(
        val device: SyncDevice,
        val groups: GroupCatalogRepository = GroupCatalogRepository(
            context = context,
            db = device.db,
            accountRepository = device.accounts,
            personalSyncRepository = device.sync,
        ),
    ) {
        val state get() = groups.state.value
        val proposal: JsonObject get() = state.proposals.getAsJsonObject("proposals").entrySet().single().value.asJsonObject
        val proposalId: String get() = state.proposals.getAsJsonObject("proposals").keySet().single()
        suspend fun queue() = groups.queued().map { it.state }
    }

    /** Signs the account in and enrolls its private library (the songs that [songs] adds). */
    protected suspend fun member(name: String, songs: suspend SyncDevice.() -> Unit = {}) =
        Member(SyncDevice(context, name).apply { songs(); enroll(name) }).also { members += it }

    protected val choirId get() = server.groups.group("choir")["id"].asString

    /** ada curates "choir"; bob has a song with lyrics and a marker and is a member. */
    protected suspend fun choir(): Pair<Member, Member> {
        val ada = member("ada")
        val bob = member("bob") {
            addSong("song1", "Blue hour")
            songs.updateLyrics("song1", "Sing 😀 softly", "manual")
            songs.addJumpPoint("song1", 12_000L, "Chorus")
        }
        ada.groups.createGroup("choir", "Choir")
        ada.groups.selectGroup(choirId)
        ada.groups.setMember(ids.getValue("bob"), true)
        bob.groups.refreshGroups()
        bob.groups.selectGroup(choirId)
        return ada to bob
    }

    /** bob offers a new title, an excerpt of the catalog lyrics (or full lyrics) and his marker; the offer is confirmed. */
    protected suspend fun Member.propose(excerpt: Triple<Int, Int, String>? = null) {
        groups.loadMarkers("song1")
        val marker = state.markers.single()
        device.songs.updateMetadata("song1", "Blue Hour", null)
        groups.previewContribution("song1", if (excerpt == null) setOf("title", "lyrics") else setOf("title"), excerpt, mapOf(marker.uuid to setOf("positionMs", "label")))
        groups.confirmPreview()
    }

    protected fun JsonObject.change(field: String) = getAsJsonObject("changes").entrySet()
        .first { it.value.asJsonObject.getAsJsonObject("target")["field"].asString == field }.key

    protected fun JsonObject.decision(changeId: String) = getAsJsonObject("decisions").getAsJsonObject(changeId)["state"].asString

    @After
    fun close() = members.forEach { it.device.close() }
}
