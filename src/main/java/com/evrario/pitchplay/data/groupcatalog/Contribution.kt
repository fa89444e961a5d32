/*
 * Builds the JSON change objects a catalog proposal carries, and the proposal around them. Each
 * builder goes through change, which attaches a fresh changeId, a target naming entity and field,
 * base and proposed values and an empty dependsOn list. field covers song fields, lyricSpan a
 * code-point range of lyric text, and marker one marker's fields. requiredSelection and
 * toggleSelection work on such changes keyed by changeId, keeping a new marker's position and
 * label picked together.
 */
package com.evrario.pitchplay.data.groupcatalog

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.security.MessageDigest
import java.util.UUID
import kotlin.math.max
import kotlin.math.min

/** Builds catalog-proposal JSON. */
object Contribution {
    /**
     * Song field names that field accepts; any other name fails its require.
     */
    val fields = setOf(
        "title", "artist", "url", "durationSec", "lyrics", "lyricsSource",
        "pitchSemitones", "speedPercent", "metronomeBpm",
        "metronomeTimeSig", "audio", "video",
    )

    /**
     * A null base means the field has no catalog value yet and is stored as JSON null.
     */
    fun field(name: String, base: JsonElement?, offered: JsonElement): JsonObject {
        require(name in fields)
        return change(
            JsonObject().apply {
                addProperty("entity", "song")
                addProperty("field", name)
            },
            base ?: JsonNull.INSTANCE,
            offered,
            JsonObject(),
        )
    }

    fun lyricSpan(
        catalogText: String,
        start: Int,
        end: Int,
        replacement: String,
    ): JsonObject {
        // Start and end count Unicode code points, not UTF-16 chars, so a surrogate pair such as
        // an emoji counts once.
        val codePoints = catalogText.codePointCount(0, catalogText.length)
        // Bounds are 0 ≤ start ≤ end ≤ code-point length; the catalog text is capped at 400,000
        // code points, but the replacement at 400,000 UTF-16 chars.
        require(start in 0..end && end <= codePoints &&
            codePoints <= 400_000 && replacement.length <= 400_000)
        // The hash and up to 24 code points on each side tie the span to the text it was cut from.
        // For example, start 10 gives before as points 0 to 10, since max(0, -14) is 0.
        val context = JsonObject().apply {
            addProperty("baseTextSha256", sha(catalogText))
            addProperty("start", start)
            addProperty("end", end)
            addProperty("before", slice(catalogText, max(0, start - 24), start))
            addProperty("after", slice(catalogText, end, min(codePoints, end + 24)))
        }
        return change(
            JsonObject().apply {
                addProperty("entity", "lyrics")
                addProperty("field", "text")
            },
            JsonPrimitive(slice(catalogText, start, end)),
            JsonPrimitive(replacement),
            context,
        )
    }

    /**
     * Converts code-point positions to char offsets before cutting, so a surrogate pair is never
     * split.
     */
    private fun slice(string: String, start: Int, end: Int): String =
        string.substring(
            string.offsetByCodePoints(0, start),
            string.offsetByCodePoints(0, end),
        )

    fun proposal(
        songId: String,
        revision: JsonElement?,
        changes: List<JsonObject>,
    ): JsonObject {
        require(songId.isNotBlank() && changes.size in 1..100)
        return JsonObject().apply {
            addProperty("id", UUID.randomUUID().toString())
            addProperty("proposalId", UUID.randomUUID().toString())
            addProperty("songId", songId)
            // A null revision becomes JSON null; the changes are deep-copied, so later edits to
            // the caller's objects do not reach the proposal.
            add("baseCatalogRevision", revision?.deepCopy() ?: JsonNull.INSTANCE)
            add("changes", JsonArray().also { array ->
                changes.forEach { array.add(it.deepCopy()) }
            })
        }
    }

    /**
     * Lowercase hex SHA-256 of the string's UTF-8 bytes, always 64 characters.
     */
    fun sha(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray())
            .joinToString("") { "%02x".format(it) }

    fun marker(
        uuid: String,
        base: JsonObject?,
        positionMs: Long?,
        label: String?,
        selected: Set<String>,
    ): List<JsonObject> {
        GroupCatalogClient.uuid(uuid)
        require(
            selected.isNotEmpty() &&
                selected.all { it in setOf("positionMs", "label", "deleted") }
        )
        // A marker counts as new when there is no base, or the base holds neither a position nor a
        // label; a new marker needs both values and cannot be deleted.
        val create = base == null || (!base.has("positionMs") && !base.has("label"))
        require(!(create && (positionMs == null || label == null ||
            "deleted" in selected)))
        // Creation always emits both position and label changes, whatever was selected.
        val fields = if (create) setOf("positionMs", "label") else selected
        val changes = fields.map { field ->
            val value = when (field) {
                "positionMs" -> checkNotNull(positionMs).also {
                    require(it in 0..86_400_000)
                }.let(::JsonPrimitive)
                "label" -> checkNotNull(label).also {
                    require(it.length <= 500)
                }.let(::JsonPrimitive)
                else -> JsonPrimitive(positionMs == null)
            }
            change(
                JsonObject().apply {
                    addProperty("entity", "marker")
                    addProperty("field", field)
                    addProperty("id", uuid)
                },
                base?.get(field) ?: JsonNull.INSTANCE,
                value,
                JsonObject(),
            )
        }
        if (create) {
            val position = changes.first {
                it.getAsJsonObject("target")["field"].asString == "positionMs"
            }
            val label = changes.first {
                it.getAsJsonObject("target")["field"].asString == "label"
            }
            // The label change depends on the position change, so selection closure keeps them
            // together.
            label.getAsJsonArray("dependsOn").add(position["changeId"])
        }
        return changes
    }

    /** Closes a selection over its dependencies so a pick cannot split a marker create. */
    fun requiredSelection(
        changes: JsonObject,
        selected: Set<String>,
    ): Set<String> {
        val out = selected.toMutableSet()
        require(out.all(changes::has))
        // Repeats until a full pass adds nothing; iterating over a list copy lets ids be added
        // during the pass.
        do {
            val old = out.size
            out.toList().forEach { id ->
                val change = changes.getAsJsonObject(id)
                change.getAsJsonArray("dependsOn").forEach {
                    if (changes.has(it.asString)) out += it.asString
                }
                val target = change.getAsJsonObject("target")
                // A marker position or label change with a null base belongs to a creation, so it
                // pulls in every other such change for the same marker id.
                if (
                    target["entity"].asString == "marker" &&
                    change["baseValue"].isJsonNull &&
                    target["field"].asString in setOf("positionMs", "label")
                ) {
                    changes.entrySet().forEach { (otherId, value) ->
                        val other = value.asJsonObject
                        val otherTarget = other.getAsJsonObject("target")
                        if (
                            otherTarget["entity"].asString == "marker" &&
                            otherTarget["id"] == target["id"] &&
                            other["baseValue"].isJsonNull &&
                            otherTarget["field"].asString in setOf("positionMs", "label")
                        ) out += otherId
                    }
                }
            }
        } while (old != out.size)
        return out
    }

    /**
     * Selecting adds the id with its closure. Deselecting drops every selected change whose
     * closure contains the id, including the id itself, so removing a new marker's position also
     * drops its label.
     */
    fun toggleSelection(
        changes: JsonObject,
        selected: Set<String>,
        id: String,
    ): Set<String> =
        if (id !in selected) selected + requiredSelection(changes, setOf(id))
        else selected.filter { id !in requiredSelection(changes, setOf(it)) }.toSet()

    private fun change(
        target: JsonObject,
        base: JsonElement,
        offered: JsonElement,
        context: JsonObject,
    ) = JsonObject().apply {
        // Base and proposed values are deep-copied; dependsOn starts empty, and only marker fills
        // it.
        addProperty("changeId", UUID.randomUUID().toString())
        add("target", target)
        add("baseValue", base.deepCopy())
        add("proposedValue", offered.deepCopy())
        add("context", context)
        add("dependsOn", JsonArray())
    }
}
