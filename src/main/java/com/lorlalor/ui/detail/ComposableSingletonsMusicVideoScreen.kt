/*
 * Holds one prebuilt composable lambda for a reload button's row content, created once so every
 * use shares the same instance.
 */
package com.lorlalor.ui.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsMusicVideoScreen {
    internal val reloadButtonContent: @Composable RowScope.() -> Unit =
            @Composable {
                Text(text = "\u91cd\u65b0\u52a0\u8f7d")
            }
}
