/*
 * Adapts the view model's refresh call into a no-argument function value.
 */
package com.lorlalor.ui.home

internal class HomeRefreshAction(
    private val viewModel: HomeViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
