/*
 * Click handler that runs the append callback first and then dismisses.
 */
package com.lorlalor.ui.player

internal class AppendAndDismiss(
    private val onAppend: () -> Unit,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onAppend()
        onDismiss()
    }
}
