/*
 * Flattens the route stack into strings, one per route in stack order, in the form
 * RouteStackDecoder reads back.
 */
package com.lorlalor.ui.home

import androidx.compose.runtime.saveable.SaverScope
import androidx.compose.runtime.snapshots.SnapshotStateList

internal object RouteStackEncoder : ((SaverScope, SnapshotStateList<MusicRoute>) -> List<String>) {
    /**
     * The scope parameter is not consulted; each route supplies its own encoded string.
     */
    override fun invoke(scope: SaverScope, routes: SnapshotStateList<MusicRoute>): List<String> =
        routes.map { route -> route.encode() }
}
