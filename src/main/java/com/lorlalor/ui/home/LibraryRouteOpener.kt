/*
 * Opens the library screen by appending the library route to the shared route list.
 */
package com.lorlalor.ui.home

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class LibraryRouteOpener(
    private val routes: SnapshotStateList<MusicRoute>,
) : () -> Unit {
    override fun invoke() {
        routes += MusicRoute.Library
    }
}
