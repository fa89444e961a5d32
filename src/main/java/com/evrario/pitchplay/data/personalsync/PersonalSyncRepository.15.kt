package com.evrario.pitchplay.data.personalsync

import android.content.Context
import androidx.room.withTransaction
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.evrario.pitchplay.data.db.PitchPlayDatabase
import com.evrario.pitchplay.data.prefs.AppPreferences
import kotlinx.coroutines.flow.MutableStateFlow

class PersonalSyncRepository private constructor(private val app: Context) {
    private val client = PersonalSyncClient(app)
    private val db = PitchPlayDatabase.get(app)
    private val capture = PersonalSyncCapture(app)
    private val mutableState = MutableStateFlow(State())
    private var reviewLocal: JsonObject? = null
    private var reviewRemote: JsonObject? = null

    // Compares the server snapshot with the local library and publishes the songs, order and
    // tag differences that need a decision as a review in the state.
    private suspend fun prepareReviewInternal() {
        val owner = owner()
        val b = binding(owner) ?: error("Review enrollment first")
        val remote = client.snapshot(owner)
        // Reads the local image inside one Room transaction so it is consistent.
        val local = db.withTransaction { capture.image() }
        val normalizedRemote = normalize(remote)
        val allSongShadows = dao.shadows(b.server, owner, b.scope).filter { it.entityType == "song" }
        val openConflicts = remote.getAsJsonObject("conflicts").entrySet()
            .filter { it.value.asJsonObject["status"]?.asString == "open" }
        val generationChanged = remote["generation"].asString != b.generation
        val operationConflicts = openConflicts.mapNotNullTo(mutableSetOf()) {
            it.value.asJsonObject.getAsJsonObject("operation")?.get("songId")?.asString
        }
        operationConflicts += dao.shadows(b.server, owner, b.scope)
            .filter { it.entityType == "local_conflict" && it.shadowJson != null }
            .map { it.entityId }
        operationConflicts += dao.operations(b.server, owner, b.scope)
            .filter { it.state == "needs_review" && it.entityType in setOf("song", "history") }
            .map { it.entityId }
        val remoteOrder = normalizedRemote.getAsJsonArray("order").map { it.asString }
        val visibleSongs = remoteOrder.toSet() + allSongShadows.filter { it.syncEnabled }.map { it.entityId }
        // Only songs in the remote order or with sync enabled count, so unsynced local songs never
        // make the order look changed.
        val localOrder = local.getAsJsonArray("order").map { it.asString }.filter { it in visibleSongs }
        // Each side's order with the other's extra songs appended, duplicates dropped. Example:
        // local [a,b] and remote [b,c] give [a,b,c] and [b,c,a], which differ, so order counts as
        // changed.
        val orderPair = (localOrder + remoteOrder).distinct() to (remoteOrder + localOrder).distinct()
        // An active order_conflict shadow keeps order under review even when both sequences match.
        val orderChanged = orderPair.first != orderPair.second ||
            dao.shadow(b.server, owner, b.scope, "order_conflict", "active")?.shadowJson != null
        // Remote entries come last, so associate keeps the remote title when both sides have one.
        val titles = (local.getAsJsonObject("songs").entrySet() + normalizedRemote.getAsJsonObject("songs").entrySet())
            .associate { it.key to (it.value.asJsonObject["title"]?.asString ?: it.key) }
        val order = if (orderChanged) OrderReview(
            dao.shadow(b.server, owner, b.scope, "library", "order")?.shadowJson
                ?.let { json -> JsonParser.parseString(json).asJsonArray.map { it.asString } }.orEmpty(),
            orderPair.first, orderPair.second, titles
        ) else null
        // Precedence: a generation change reviews every song shadow, open conflicts narrow the
        // review to conflicted songs, an order-only change reviews no songs, and otherwise all
        // shadows are shown.
        val songsForReview = if (generationChanged) allSongShadows
        else if (operationConflicts.isNotEmpty()) allSongShadows.filter { it.entityId in operationConflicts }
        else if (orderChanged) emptyList() else allSongShadows
        reviewRemote = remote
        reviewLocal = local
        val tagsById = (local.getAsJsonObject("tags").entrySet() + normalizedRemote.getAsJsonObject("tags").entrySet())
            .associate { it.key to it.value.asJsonObject["label"].asString }
        val songs = songsForReview.map { shadow ->
            val id = shadow.entityId
            val a = local.getAsJsonObject("songs")[id]?.asJsonObject
            val b = normalizedRemote.getAsJsonObject("songs")[id]?.asJsonObject
            val base = shadow.shadowJson?.let(JsonParser::parseString)?.asJsonObject
            ReviewSong(
                id,
                a?.get("title")?.asString ?: b?.get("title")?.asString ?: id,
                reviewFields(base, a, b?.takeIf { it["tombstone"] == null || it["tombstone"].isJsonNull }, tagsById),
                a, b
            )
        }
        mutableState.value = mutableState.value.copy(
            message = "Choose Mine, Theirs or Merge for each song. Other songs can continue syncing.",
            error = null,
            review = Review(
                songs,
                openConflicts.size,
                generationChanged, AppPreferences.deviceNickname.value,
                "Server revision ${remote["revision"].stringOrNull()?.take(8) ?: "initial"}",
                order
            )
        )
    }

}
