/*
 * Parameterless handler that appends the single settings route to the shared routes list each time
 * it is invoked.
 */
package com.lorlalor.ui.home

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class MusicHomeScreenOpenSettings(
    private val routes: SnapshotStateList<MusicRoute>
) : () -> Unit {
    override fun invoke() {
        routes += MusicRoute.Settings
    }
}
