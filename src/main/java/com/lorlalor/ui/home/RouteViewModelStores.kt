/*
 * Keeps per-route stores alive for as long as its own ViewModel scope: owner creates them lazily,
 * remove clears one, and onCleared clears every remaining store.
 */
package com.lorlalor.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

/**
 * 按路由隔离 ViewModel 的容器。每个路由键拥有独立的 ViewModelStore，
 * 移除时整体 clear，互不串数据；同一路由键始终返回同一个 owner。
 */
class RouteViewModelStores : ViewModel() {
    private val owners = mutableMapOf<String, ViewModelStoreOwner>()

    fun owner(routeKey: String): ViewModelStoreOwner =
        owners.getOrPut(routeKey) {
            object : ViewModelStoreOwner {
                override val viewModelStore = ViewModelStore()
            }
        }

    fun remove(routeKey: String) {
        // Dropping the entry before clearing means a later owner call with the same key gets a
        // fresh, empty store.
        owners.remove(routeKey)?.viewModelStore?.clear()
    }

    override fun onCleared() {
        owners.values.forEach { it.viewModelStore.clear() }
        owners.clear()
    }
}
