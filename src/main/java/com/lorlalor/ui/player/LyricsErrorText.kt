/*
 * Shows the given error string as a single Text in contentColor, taking a RowScope argument from
 * its caller.
 */
package com.lorlalor.ui.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class LyricsErrorText(
    private val error: String,
    private val contentColor: Color,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(
            text = error,
            color = contentColor,
        )
    }

}
