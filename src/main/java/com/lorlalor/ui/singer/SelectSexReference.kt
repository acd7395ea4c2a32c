/*
 * Exposes the view model's sex selection as an (Int) -> Unit callback.
 */
package com.lorlalor.ui.singer

internal class SelectSexReference(
    private val viewModel: SingerListViewModel,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        viewModel.selectSex(index)
    }
}
