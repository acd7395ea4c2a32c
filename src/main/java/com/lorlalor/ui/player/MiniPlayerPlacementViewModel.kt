/*
 * Keeps the mini player placement in a state flow, loads it from private shared preferences on an
 * IO coroutine at creation, and writes it back on save. The flow holds null until that load
 * finishes, and moveBy and toggleCollapsed do nothing before then. moveBy changes only memory, so
 * callers must call save to persist a drag. toggleCollapsed saves at once.
 */
package com.lorlalor.ui.player

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MiniPlayerPlacementViewModel(application: Application) : AndroidViewModel(application) {
    private val preferences by lazy {
        application.getSharedPreferences("mini_player_placement", Context.MODE_PRIVATE)
    }
    private val persistenceLock = Mutex()
    /**
     * Null means the stored placement has not been read yet.
     */
    private val _placement = MutableStateFlow<MiniPlayerPlacement?>(null)
    val placement: StateFlow<MiniPlayerPlacement?> = _placement.asStateFlow()

    init {
        viewModelScope.launch(Dispatchers.IO) {
            _placement.value =
                MiniPlayerPlacement(
                    x = bounded(preferences.getFloat("x", 0f), 0f),
                    y = bounded(preferences.getFloat("y", 1f), 1f),
                    collapsed = preferences.getBoolean("collapsed", false),
                )
        }
    }

    fun moveBy(
        x: Float,
        y: Float,
    ) {
        // Each offset is added and then clamped to 0 to 1. For example, x 0.9 plus 0.3 gives 1.0.
        // A non-finite sum keeps the current coordinate.
        val current = _placement.value ?: return
        _placement.value =
            current.copy(
                x = bounded(current.x + x, current.x),
                y = bounded(current.y + y, current.y),
            )
    }

    fun toggleCollapsed() {
        val current = _placement.value ?: return
        _placement.value =
            current.copy(
                collapsed = !current.collapsed,
            )
        save()
    }

    fun save() {
        viewModelScope.launch(Dispatchers.IO) {
            persistenceLock.withLock {
                // The mutex lets only one write run at a time, and the value is read inside it so
                // each write stores the placement current at that moment.
                val placement = _placement.value ?: return@withLock
                preferences
                    .edit()
                    .putFloat("x", placement.x)
                    .putFloat("y", placement.y)
                    .putBoolean("collapsed", placement.collapsed)
                    .apply()
            }
        }
    }

    /**
     * Stored or computed NaN or infinity falls back to the given value instead of being clamped.
     */
    private fun bounded(
        value: Float,
        fallback: Float,
    ): Float =
        if (value.isFinite()) {
            value.coerceIn(0f, 1f)
        } else {
            fallback
        }
}
