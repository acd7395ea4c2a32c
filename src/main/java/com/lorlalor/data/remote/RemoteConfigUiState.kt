/*
 * Snapshot of remote config loading: progress flag, parsed config, error message.
 */
package com.lorlalor.data.remote

data class RemoteConfigUiState(
    val isLoading: Boolean = true,
    val config: RemoteAppConfig? = null,
    val error: String? = null
)
