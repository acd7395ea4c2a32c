package com.lorlalor.ui.search

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Not named ComposableSingletons$SearchScreenKt: the Compose compiler generates a class of that name
 * for SearchScreen.kt's own lambdas.
 */
object ComposableSingletonsSearchScreen {
    // Label of the retry button at the end of the result list
    internal val retryButtonContent: @Composable RowScope.() -> Unit = {
        Text("重试")
    }
}
