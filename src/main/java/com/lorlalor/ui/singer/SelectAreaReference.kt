/*
 * Exposes the view model's area selection as an (Int) -> Unit callback.
 */
package com.lorlalor.ui.singer

internal class SelectAreaReference(
    private val viewModel: SingerListViewModel,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        viewModel.selectArea(index)
    }
}
