/*
 * Gives the label text for a sleep-timer row: 0 shows the timer-off text, and 30 shows "30 分钟".
 */
package com.lorlalor.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class SleepTimerLabel(
    private val minutes: Int,
) {
    @Composable
    fun RowScope.Label() {
        Text(if (minutes == 0) "关闭定时" else "$minutes 分钟")
    }
}
