package com.lorlalor.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import coil.Coil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/*
 * Clears the image memory cache, then the disk cache on the IO dispatcher,
 * and finally marks the cleanup as done.
 */
internal class ClearCacheAction(
    private val context: Context,
    private val cleaned: MutableState<Boolean>,
    private val cleaning: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        Coil.imageLoader(context).memoryCache?.clear()
        // Disk clearing touches files, so it runs on IO; the flags below change only after it
        // completes.
        withContext(Dispatchers.IO) { ClearDiskCacheAction(context).invoke() }
        cleaned.value = true
        cleaning.value = false
    }
}
