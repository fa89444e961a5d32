/*
 * Wraps the song, tag and jump-point DAOs in one repository whose writes run inside Room
 * transactions. Most edits go through mutate, which brackets them with the sync capture's before
 * and after frame for the affected song ids when the database is a PitchPlayDatabase. Reads and
 * observers pass straight through to the DAOs. Creating a song fires the optional
 * onLocalSongCreated callback inside the same transaction. Top-level helpers normalize tag names
 * and carry existing marker ids onto incoming jump points.
 */
package com.evrario.pitchplay.data.repo

import androidx.room.RoomDatabase
import androidx.room.withTransaction
import com.evrario.pitchplay.data.db.JumpPoint
import com.evrario.pitchplay.data.db.JumpPointDao
import com.evrario.pitchplay.data.db.PitchPlayDatabase
import com.evrario.pitchplay.data.db.Song
import com.evrario.pitchplay.data.db.SongDao
import com.evrario.pitchplay.data.db.SongTag
import com.evrario.pitchplay.data.db.SongTagEntry
import com.evrario.pitchplay.data.db.Tag
import com.evrario.pitchplay.data.db.TagDao
import com.evrario.pitchplay.data.devicecollection.DeviceCollectionPolicy
import com.evrario.pitchplay.data.download.withDownloadedMedia
import com.evrario.pitchplay.data.personalsync.PersonalSyncCapture
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow

class SongRepository(
  private val songDao: SongDao,
  private val tagDao: TagDao,
  private val jumpPointDao: JumpPointDao,
  private val database: RoomDatabase,
  private val onLocalSongCreated: (suspend (songId: String) -> Unit)? = null,
) {
  /**
   * Null when the database is not a PitchPlayDatabase; mutate then runs its block in a plain
   * transaction with no capture.
   */
  @PublishedApi
  internal val syncCapture: PersonalSyncCapture? =
    (database as? PitchPlayDatabase)?.let(::PersonalSyncCapture)

  val cloudDatabase: PitchPlayDatabase?
    get() = database as? PitchPlayDatabase

  /**
   * A null songIds leaves the capture unscoped, as persistOrder uses it. If block throws, after is
   * skipped and the transaction rolls back.
   */
  private suspend fun <T> mutate(
    songIds: Set<String>? = null,
    block: suspend () -> T,
  ): T = database.withTransaction {
    val frame = syncCapture?.before(songIds)
    val result = block()
    syncCapture?.after(frame)
    result
  }

  /**
   * Runs a transaction without the sync capture frame.
   */
  suspend fun <T> inTransaction(block: suspend () -> T): T = database.withTransaction(block)

  fun observeSongs(): Flow<List<Song>> = songDao.observeAll()

  suspend fun getAllSongs(): List<Song> = songDao.getAll()

  suspend fun getSong(id: String): Song? = songDao.getById(id)


  /**
   * Songs that have no tags are paired with an empty list rather than left out.
   */
  suspend fun getAllSongsWithTags(): List<Pair<Song, List<String>>> {
    val songs = songDao.getAll()
    val tagsBySong = getAllSongTagsMap()
    return songs.map { song ->
      song to (tagsBySong[song.id] ?: emptyList())
    }
  }

  /**
   * An existing row is merged with the downloaded media. A new song is appended after the current
   * maximum sortOrder: with a maximum of 4 it gets 5, and with an empty table it gets 0.
   */
  suspend fun mergeDownloadedMedia(downloaded: Song) {
    mutate(setOf(downloaded.id)) {
      val existing = songDao.getById(downloaded.id)
      val merged = existing?.withDownloadedMedia(downloaded)
        ?: downloaded.copy(sortOrder = (songDao.maxSortOrder() ?: -1L) + 1)
      songDao.upsert(merged)
      // The callback fires only when no row existed before, and it runs inside the transaction.
      if (existing == null) onLocalSongCreated?.invoke(downloaded.id)
    }
  }

  suspend fun upsert(song: Song) {
    mutate(setOf(song.id)) {
      // Existence is checked before the upsert, because afterwards the row always exists and every
      // call would look like an insert.
      val newLocal = songDao.getById(song.id) == null
      songDao.upsert(song)
      if (newLocal) onLocalSongCreated?.invoke(song.id)
    }
  }

  suspend fun recordPlayback(id: String, at: Long = System.currentTimeMillis()) {
    require(at >= 0)
    // This is a plain transaction, so playback stats are not diffed as an edit by mutate's sync
    // capture; the play is recorded as its own event instead.
    database.withTransaction {
      // Recording playback for an unknown id does nothing.
      val song = songDao.getById(id) ?: return@withTransaction
      // Throws once playCount reaches Int.MAX_VALUE, so the transaction rolls back instead of
      // recording the play.
      check(song.playCount < Int.MAX_VALUE) { "Playback count limit reached" }
      songDao.recordPlayback(id, at)
      syncCapture?.recordPlayback(id, at)
    }
  }

  suspend fun updatePitch(id: String, semitones: Int) {
    mutate(setOf(id)) { songDao.updatePitch(id, semitones) }
  }

  suspend fun updateSpeed(id: String, percent: Int) {
    mutate(setOf(id)) { songDao.updateSpeed(id, percent) }
  }

  suspend fun updateMetronome(id: String, bpm: Int, timeSig: String) {
    mutate(setOf(id)) { songDao.updateMetronome(id, bpm, timeSig) }
  }

  suspend fun updateMetadata(id: String, title: String, artist: String?) {
    mutate(setOf(id)) { songDao.updateMetadata(id, title, artist) }
  }

  suspend fun updateLyrics(id: String, lyrics: String, source: String) {
    mutate(setOf(id)) { songDao.updateLyrics(id, lyrics, source) }
  }

  suspend fun delete(song: Song) {
    mutate(setOf(song.id)) { songDao.delete(song) }
  }

  suspend fun deleteWithUnreferencedMedia(songId: String): MediaDeletionResult {
    // The row deletion must commit on its own before any file is touched. A later rollback could
    // otherwise restore a song that points at deleted files.
    check(!database.inTransaction()) { "Media deletion must commit outside a caller transaction" }
    // If the song does not exist, nothing is deleted and removedSong is false.
    val removed = mutate(setOf(songId)) {
      songDao.getById(songId)?.also { songDao.delete(it) }
    } ?: return MediaDeletionResult(removedSong = false)
    var deleted = 0
    var pending = false
    try {
      database.withTransaction {
        // Files still used by any remaining song must survive.
        val referenced = songDao.getAll()
          .flatMap { song -> listOfNotNull(song.audioPath, song.videoPath) }
          .filter { it.isNotBlank() }
          .map { File(it).canonicalPath }
          .toSet()
        // Canonical paths let different spellings of the same file compare equal against the
        // referenced set.
        listOfNotNull(removed.audioPath, removed.videoPath)
          .filter { it.isNotBlank() }
          .map { File(it).absoluteFile }
          .distinctBy { it.path }
          .forEach { file ->
            try {
              // isFile skips missing paths and directories. A failed delete marks cleanup as
              // pending rather than throwing.
              if (file.canonicalPath !in referenced && file.isFile) {
                if (file.delete()) deleted += 1 else pending = true
              }
            } catch (_: IOException) {
              pending = true
            } catch (_: SecurityException) {
              pending = true
            }
          }
      }
    } catch (cancelled: CancellationException) {
      throw cancelled
    } catch (_: Exception) {
      pending = true
    }
    return MediaDeletionResult(removedSong = true, deletedFiles = deleted, cleanupPending = pending)
  }

  /**
   * In the same transaction as the wipe, every sync operation not in the receipted or superseded
   * state, across all bindings, is marked needs_review.
   */
  suspend fun deleteAllSongs() {
    database.withTransaction {
      cloudDatabase?.cloudSyncDao()?.let { dao ->
        dao.bindings().forEach { binding ->
          dao.operations(binding.server, binding.accountId, binding.scope).forEach { operation ->
            if (operation.state !in setOf("receipted", "superseded")) {
              dao.markState(operation.operationId, "needs_review")
            }
          }
        }
      }
      songDao.deleteAll()
    }
  }

  /**
   * Maps each song id to the names of its tags; songs without tags are absent from the map.
   */
  suspend fun getAllSongTagsMap(): Map<String, List<String>> {
    return tagDao.getAllSongTags()
      .groupBy({ it.songId }, { it.tag.name })
  }

  /**
   * Returns 0 for an empty table, otherwise the maximum plus one.
   */
  suspend fun nextSortOrder(): Long {
    val max = songDao.maxSortOrder()
    return (max ?: -1L) + 1
  }

  /**
   * The current order is ascending sortOrder with newer addedAt first on ties. It is merged with
   * the visible order, and sortOrder is rewritten as 0 to n-1 in that order.
   */
  suspend fun persistOrder(orderedIds: List<String>) {
    mutate {
      val songs = songDao.getAll()
      val current = songs
        .sortedWith(compareBy<Song> { it.sortOrder }.thenByDescending { it.addedAt })
        .map { it.id }
      DeviceCollectionPolicy.mergeVisibleOrder(current, orderedIds).forEachIndexed { index, id ->
        songDao.updateSortOrder(id, index.toLong())
      }
    }
  }

  fun observeTags(): Flow<List<Tag>> = tagDao.observeAll()

  fun observeUsedTags(): Flow<List<Tag>> = tagDao.observeUsedTags()

  fun observeTagsForSong(songId: String): Flow<List<Tag>> =
    tagDao.observeTagsForSong(songId)

  fun observeAllSongTags(): Flow<List<SongTagEntry>> = tagDao.observeAllSongTags()

  suspend fun getSongsForTag(tagName: String): List<Song> = tagDao.getSongsForTag(tagName)

  suspend fun getUsedTags(): List<Tag> = tagDao.getUsedTags()

  suspend fun addTagToSong(songId: String, rawName: String) {
    mutate(setOf(songId)) { addTagRaw(songId, rawName) }
  }

  /**
   * Has no capture of its own, so it is meant to run inside mutate. A -1 id from insertTag is
   * treated as an existing name and resolved by lookup; if that lookup fails, no link is made.
   */
  @PublishedApi
  internal suspend fun addTagRaw(songId: String, rawName: String) {
    val name = normalizeTag(rawName)
    if (name.isBlank()) return
    var tagId = tagDao.insertTag(Tag(name = name))
    if (tagId == -1L) {
      tagId = tagDao.getByName(name)?.id ?: return
    }
    tagDao.linkSongTag(SongTag(songId, tagId))
  }

  suspend fun removeTagFromSong(songId: String, tagId: Long) {
    mutate(setOf(songId)) { tagDao.unlink(songId, tagId) }
  }

  /**
   * currentNames come from the caller and are compared as given. For example, current [rock, live]
   * with raw desired ["Rock", "Acoustic!"] becomes [rock, acoustic]: live is unlinked and acoustic
   * is added.
   */
  suspend fun setTagsForSong(songId: String, desiredRaw: List<String>, currentNames: List<String>) {
    mutate(setOf(songId)) {
      val desired = desiredRaw.map { normalizeTag(it) }.filter { it.isNotBlank() }.distinct()
      val current = currentNames.toSet()
      for (name in current - desired.toSet()) {
        tagDao.getByName(name)?.let { tagDao.unlink(songId, it.id) }
      }
      for (name in desired) {
        if (name !in current) addTagRaw(songId, name)
      }
    }
  }

  fun observeJumpPoints(songId: String): Flow<List<JumpPoint>> =
    jumpPointDao.observeForSong(songId)

  suspend fun getJumpPoints(songId: String): List<JumpPoint> = jumpPointDao.getForSong(songId)

  suspend fun getAllJumpPointsMap(): Map<String, List<JumpPoint>> {
    return jumpPointDao.getAll().groupBy { it.songId }
  }

  /**
   * Returns the id the DAO assigns to the new marker.
   */
  suspend fun addJumpPoint(songId: String, positionMs: Long, label: String = ""): Long {
    return mutate(setOf(songId)) {
      jumpPointDao.insert(
        JumpPoint(songId = songId, positionMs = positionMs, label = label),
      )
    }
  }

  suspend fun updateJumpPointLabel(jp: JumpPoint, newLabel: String) {
    mutate(setOf(jp.songId)) { jumpPointDao.update(jp.copy(label = newLabel)) }
  }

  suspend fun deleteJumpPoint(jp: JumpPoint) {
    mutate(setOf(jp.songId)) { jumpPointDao.delete(jp) }
  }

  suspend fun setJumpPoints(songId: String, points: List<JumpPoint>) {
    mutate(setOf(songId)) {
      // Existing ids are reused before the song's markers are replaced, so markers that did not
      // change keep their identity.
      val reconciled = preserveLocalMarkerIds(jumpPointDao.getForSong(songId), points, songId)
      jumpPointDao.replaceAll(songId, reconciled)
    }
  }

  /**
   * cleanupPending is true when a file could not be removed or the cleanup pass itself failed.
   */
  data class MediaDeletionResult(
    val removedSong: Boolean,
    val deletedFiles: Int = 0,
    val cleanupPending: Boolean = false,
  )
}

/**
 * Keeps only lowercase letters, digits, '-' and '_', collapses runs of two or more separators into
 * '-', trims them from the ends, and caps the result at 50 characters. For example,
 * "--Jazz__Fusion!" becomes "jazz-fusion".
 */
fun normalizeTag(raw: String): String =
    raw.lowercase().replace(Regex("[^a-z0-9_-]+"), "").replace(Regex("[-_]{2,}"), "-").trim('-', '_').take(50)

// Reuses ids of existing markers: exact match first, then same position and label; each existing marker is used once.
fun preserveLocalMarkerIds(existing: List<JumpPoint>, incoming: List<JumpPoint>, songId: String): List<JumpPoint> {
    // Unmatched markers get id 0, and every result is bound to songId whatever its incoming songId
    // was.
    val unusedExisting = existing.toMutableList(); return incoming.map { marker ->
        val match = unusedExisting.firstOrNull { it.id == marker.id && it.positionMs == marker.positionMs && it.label == marker.label }
            ?: unusedExisting.firstOrNull { it.positionMs == marker.positionMs && it.label == marker.label }
        // Removing the match keeps two incoming markers from sharing an id. With existing [7 at
        // 1000 "A"] and two incoming markers at 1000 "A", the first gets 7 and the second gets 0.
        val id = if (match != null) { unusedExisting.remove(match); match.id } else 0L
        marker.copy(id = id, songId = songId)
    }
}
