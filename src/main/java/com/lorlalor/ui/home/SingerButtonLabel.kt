/*
 * Holds one search result and renders its title as plain Text inside a RowScope, such as a
 * button's content lambda.
 */
package com.lorlalor.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.lorlalor.data.search.SearchMedia

internal class SingerButtonLabel(
    private val singer: SearchMedia,
) {
    @Composable
    fun RowScope.Label() {
        Text(singer.title)
    }
}
