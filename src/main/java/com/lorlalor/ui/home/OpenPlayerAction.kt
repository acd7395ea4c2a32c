/*
 * Appends the Player route to the given route list each time it is invoked.
 */
package com.lorlalor.ui.home

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class OpenPlayerAction(
    private val routes: SnapshotStateList<MusicRoute>,
) : () -> Unit {
    override fun invoke() {
        routes.add(MusicRoute.Player)
    }
}
