/*
 * Reorders a full id list so the slots held by visible ids follow the visible list's order, while
 * hidden ids keep their places.
 */
package com.evrario.pitchplay.data.devicecollection

object DeviceCollectionPolicy {

    fun mergeVisibleOrder(all: List<String>, visible: List<String>): List<String> {
        require(all.size == all.toSet().size)
        require(visible.size == visible.toSet().size)
        require(all.containsAll(visible))

        val visibleSet = visible.toSet()
        val iterator = visible.iterator()
        // Example: all [a,b,c,d] with visible [c,a] gives [c,b,a,d].
        return all.map { id -> if (id in visibleSet) iterator.next() else id }
    }
}
