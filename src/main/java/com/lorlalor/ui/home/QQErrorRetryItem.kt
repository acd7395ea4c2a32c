/*
 * Renders a home list item as a full-width text button that shows the error message; tapping it
 * asks the view model to refresh.
 */
package com.lorlalor.ui.home

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Shows the load error as a full-width button that retries the refresh. */
internal class QQErrorRetryItem(
    private val homeViewModel: HomeViewModel,
    private val error: String,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        TextButton(
            onClick = { homeViewModel.refresh() },
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The qualified this reaches the class property, because the receiver inside the
            // button's content lambda is its row scope.
            Text(this@QQErrorRetryItem.error)
        }
    }
}
