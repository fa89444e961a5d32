/*
 * Removes a member by passing false and the id that the state holds when run is called, not when
 * the object is built.
 */
package com.evrario.pitchplay.ui.groupcatalog

import androidx.compose.runtime.MutableState

import com.evrario.pitchplay.data.groupcatalog.GroupCatalogRepository

class RemoveMember(
    private val repository: GroupCatalogRepository,
    private val memberIdDelegate: MutableState<String>
) {
    suspend fun run() {
        repository.setMember(memberIdDelegate.value, false)
    }
}
