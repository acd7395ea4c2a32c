/*
 * Renders the home list's header row from a snapshot State of HomeUiState: a title that fills the
 * remaining width, two buttons that forward to the caller's callbacks, and a refresh button tied
 * to the view model. Because state.value is read inside the composable, the row recomposes when
 * the refreshing flag changes.
 */
package com.lorlalor.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.List
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Home header row: title plus library, settings and refresh buttons. */
internal class QQHomeHeaderContent(
    private val onOpenLibrary: () -> Unit,
    private val onOpenSettings: () -> Unit,
    private val homeViewModel: HomeViewModel,
    private val state: State<HomeUiState>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = PagePadding),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the title all the width left after the three fixed-size icon
            // buttons, which pushes them to the row's end.
            Text(
                text = "音乐馆",
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Black,
            )
            // Library and settings taps go straight to the callbacks passed in, so this class
            // holds no navigation of its own.
            IconButton(
                onClick = onOpenLibrary,
            ) {
                Icon(
                    imageVector = Icons.Rounded.List,
                    contentDescription = "音乐库",
                )
            }
            IconButton(
                onClick = onOpenSettings,
            ) {
                Icon(
                    imageVector = Icons.Rounded.Settings,
                    contentDescription = "设置",
                )
            }
            // The button is disabled while refreshing, so taps are ignored until the flag clears
            // again.
            IconButton(
                onClick = { homeViewModel.refresh() },
                enabled = !state.value.refreshing,
            ) {
                // The same flag swaps the icon for a 22 dp spinner, close to the default 24 dp
                // icon size, so the button keeps about the same footprint while busy.
                if (state.value.refreshing) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        strokeWidth = 2.dp,
                    )
                } else {
                    Icon(
                        imageVector = Icons.Rounded.Refresh,
                        contentDescription = "刷新首页",
                    )
                }
            }
        }
    }
}
