/*
 * Click handler that runs the favorite callback first and then dismisses.
 */
package com.lorlalor.ui.player

internal class FavoriteAndDismiss(
    private val onFavorite: () -> Unit,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onFavorite()
        onDismiss()
    }
}
