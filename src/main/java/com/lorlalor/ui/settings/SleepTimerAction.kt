/*
 * Stores the chosen minutes through UserPreferences.sleep, then runs the dismiss callback.
 */
package com.lorlalor.ui.settings

import com.lorlalor.data.UserPreferences

internal class SleepTimerAction(
    private val minutes: Int,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        UserPreferences.sleep(minutes)
        onDismiss()
    }
}
