package com.lorlalor.ui.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.lorlalor.data.library.LibraryState

internal class FavoriteItemContent(
    private val favorite: Boolean,
    private val library: LibraryState,
    private val onFavorite: () -> Unit,
    private val onDismiss: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Reuse the remembered click handler unless one of the callbacks changed. favorite and
        // library are not compared because the handler does not capture them.
        val onClick = remember(onFavorite, onDismiss) { FavoriteAndDismiss(onFavorite, onDismiss) }
        // Icon and label follow favorite and are read fresh each pass. The action is enabled
        // only while the library is not loading.
        itemAction(
            if (favorite) {
                Icons.Rounded.Favorite
            } else {
                Icons.Rounded.FavoriteBorder
            },
            if (favorite) "\u53d6\u6d88\u559c\u6b22" else "\u559c\u6b22",
            library.loading.not(),
            onClick,
        )
    }
}
