/*
 * Holds prebuilt composable lambdas used as slot content on a playlist detail screen: a section
 * title for a lazy list item, row content for two play buttons and a reload button, and a
 * back-arrow icon. Each is a val on a single object, so a composable that receives one gets the
 * same lambda instance on every recomposition.
 */
package com.lorlalor.ui.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

object ComposableSingletonsPlaylistDetailScreen {
    /**
     * The LazyItemScope receiver means this fits only an item slot of a lazy list; the padding
     * sets the start, top and bottom insets and leaves the end at 0 dp.
     */
    internal val songsSectionTitle: @Composable LazyItemScope.() -> Unit =
            @Composable {
                Text(
                        text = "\u6b4c\u66f2",
                        modifier =
                                Modifier.padding(
                                        start = 20.dp,
                                        top = 16.dp,
                                        end = 0.dp,
                                        bottom = 8.dp,
                                ),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                )
            }

    internal val playAlbumButtonContent: @Composable RowScope.() -> Unit =
            @Composable {
                // The icon has a null contentDescription, so it is treated as decorative and the
                // text that follows is the only label.
                Icon(Icons.Rounded.PlayArrow, contentDescription = null)
                // The RowScope receiver puts the icon, this 4 dp gap and the text side by side.
                Spacer(Modifier.width(4.dp))
                Text("\u64ad\u653e\u4e13\u8f91")
            }

    /**
     * This matches playAlbumButtonContent except for its text, so both fit the same RowScope content slot.
     */
    internal val playAllButtonContent: @Composable RowScope.() -> Unit =
            @Composable {
                Icon(Icons.Rounded.PlayArrow, contentDescription = null)
                Spacer(Modifier.width(4.dp))
                Text("\u64ad\u653e\u5168\u90e8")
            }

    /**
     * With no receiver, this fits plain () -> Unit slots.
     */
    internal val backButtonIcon: @Composable () -> Unit =
            @Composable {
                // The AutoMirrored arrow flips in right-to-left layouts, and the tint follows the
                // theme's onSurface colour instead of a fixed colour.
                Icon(
                        Icons.AutoMirrored.Rounded.ArrowBack,
                        contentDescription = "\u8fd4\u56de",
                        modifier = Modifier.size(27.dp),
                        tint = MaterialTheme.colorScheme.onSurface,
                )
            }

    /**
     * This has the same text as reloadButtonContent in ComposableSingletonsMusicVideoScreen, but it is a
     * separate instance.
     */
    internal val reloadButtonContent: @Composable RowScope.() -> Unit =
            @Composable {
                Text(text = "\u91cd\u65b0\u52a0\u8f7d")
            }
}
