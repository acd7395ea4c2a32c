/*
 * Cleanup that restores the saved requested orientation and then calls showSystemBars; with a null
 * activity, both steps do nothing.
 */
package com.lorlalor.ui.detail

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult

class OrientationRestoreDisposable(
    private val activity: Activity?,
    private val originalOrientation: Int,
) : DisposableEffectResult {
    override fun dispose() {
        activity?.requestedOrientation = originalOrientation
        activity?.showSystemBars()
    }
}
