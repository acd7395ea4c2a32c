/*
 * Passes each boolean it receives straight to UserPreferences.wifiOnly, with no other logic.
 */
package com.lorlalor.ui.settings

import com.lorlalor.data.UserPreferences

internal class WifiOnlySetter : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        UserPreferences.wifiOnly(enabled)
    }
}
