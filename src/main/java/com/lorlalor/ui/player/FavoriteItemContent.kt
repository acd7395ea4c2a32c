package com.lorlalor.ui.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.lorlalor.data.library.LibraryState

internal class FavoriteItemContent(
    private val favorite: Boolean,
    private val library: LibraryState,
    private val onFavorite: () -> Unit,
    private val onDismiss: () -> Unit,
) : (LazyItemScope, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int
    ) {
        // When the masked bits equal 0x10 and skipping is allowed, the earlier output stands
        // unchanged.
        if ((changed and 0x51) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1380698307,
                    changed,
                    -1,
                    "com.lorlalor.ui.player.SongActionsSheet.<anonymous>.<anonymous>.<anonymous> (SongActions.kt:59)"
                )
            }
            // Reuse the remembered click handler unless one of the callbacks changed.
            composer.startReplaceGroup(2008516941)
            // Both changed() calls must run, hence or. favorite and library are not compared
            // because the handler does not capture them.
            val invalid = composer.changed(onFavorite) or composer.changed(onDismiss)
            var onClick = composer.rememberedValue()
            if (invalid || onClick === Composer.Empty) {
                onClick = FavoriteAndDismiss(onFavorite, onDismiss)
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            // Icon and label follow favorite and are read fresh each pass. The action is enabled
            // only while the library is not loading, and the cast holds because this slot only
            // stores a FavoriteAndDismiss.
            @Suppress("UNCHECKED_CAST")
            itemAction(
                if (favorite) {
                    Icons.Rounded.Favorite
                } else {
                    Icons.Rounded.FavoriteBorder
                },
                if (favorite) "\u53d6\u6d88\u559c\u6b22" else "\u559c\u6b22",
                library.loading.not(),
                onClick as () -> Unit,
                composer,
                0,
                0
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
