/*
 * Exposes the view model's letter selection as an (Int) -> Unit callback.
 */
package com.lorlalor.ui.singer

internal class SelectLetterReference(
    private val viewModel: SingerListViewModel,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        viewModel.selectLetter(index)
    }
}
