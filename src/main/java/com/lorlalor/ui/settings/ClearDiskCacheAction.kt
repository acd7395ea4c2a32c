/*
 * Clears the Coil disk cache, and does nothing if the loader has none.
 */
package com.lorlalor.ui.settings

import android.content.Context
import coil.Coil

internal class ClearDiskCacheAction(
    private val context: Context,
) {
    suspend operator fun invoke() {
        Coil.imageLoader(context).diskCache?.clear()
    }
}
