/*
 * Rebuilds a route stack from saved strings, keeping their order and never returning an empty
 * stack.
 */
package com.lorlalor.ui.home

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

internal object RouteStackDecoder : ((List<String>) -> SnapshotStateList<MusicRoute>) {
    override fun invoke(encoded: List<String>): SnapshotStateList<MusicRoute> {
        val routes = mutableStateListOf<MusicRoute>()
        // Entries for which decodeRoute returns null are dropped instead of failing the restore.
        routes += encoded.mapNotNull { route -> decodeRoute(route) }
        // Guarantees a bottom route: for example, ["a", "b"] with both undecodable yields [Main],
        // as does an empty list.
        if (routes.isEmpty()) routes += MusicRoute.Main
        return routes
    }
}
