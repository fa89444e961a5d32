/*
 * Maps a record's kind and local numeric id to a uuid; each pair has one row, and each uuid is
 * unique.
 */
package com.evrario.pitchplay.data.db

import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "sync_local_identities",
    primaryKeys = ["kind", "localId"],
    indices = [Index(value = ["uuid"], unique = true)],
)
data class SyncLocalIdentity(
    val kind: String,
    val localId: Long,
    val uuid: String,
)
