/*
 * Clears the dialog state, raises the cleaning flag, then launches ClearCacheAction in the given
 * scope, which later sets cleaned and lowers cleaning.
 */
package com.lorlalor.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CleanCacheAction(
    private val scope: CoroutineScope,
    private val dialog: MutableState<String?>,
    private val cleaning: MutableState<Boolean>,
    private val context: Context,
    private val cleaned: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        dialog.value = null
        cleaning.value = true
        // Returns without waiting, so cleaning stays true until the launched work finishes.
        scope.launch { ClearCacheAction(context, cleaned, cleaning).invoke() }
    }
}
