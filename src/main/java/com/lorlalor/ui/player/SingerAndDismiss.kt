/*
 * Click handler that runs the singer callback first and then dismisses.
 */
package com.lorlalor.ui.player

internal class SingerAndDismiss(
    private val onSinger: () -> Unit,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSinger()
        onDismiss()
    }
}
