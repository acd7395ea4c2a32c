package com.lorlalor.ui.download

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

// 待删除项的列表，初始为空。
internal val PendingDeleteState: () -> MutableState<List<String>> = { mutableStateOf(emptyList()) }
