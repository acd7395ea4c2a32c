/*
 * Exposes the view model's genre selection as an (Int) -> Unit callback.
 */
package com.lorlalor.ui.singer

internal class SelectGenreReference(
    private val viewModel: SingerListViewModel,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        viewModel.selectGenre(index)
    }
}
