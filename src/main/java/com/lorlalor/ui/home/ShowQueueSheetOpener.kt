/*
 * Wraps the queue sheet state as a no-argument action that only shows the sheet.
 */
package com.lorlalor.ui.home

import androidx.compose.runtime.MutableState

internal class ShowQueueSheetOpener(
    private val showQueueSheet: MutableState<Boolean>,
) : (() -> Unit) {
    override fun invoke() {
        // Sets the value to true; it never sets it to false, and repeated calls leave it true.
        showQueueSheet.value = true
    }
}
