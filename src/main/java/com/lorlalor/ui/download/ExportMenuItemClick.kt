/*
 * Export click handler; the menu state is cleared before onExport runs, so the menu stays closed
 * even if onExport throws.
 */
package com.lorlalor.ui.download

import androidx.compose.runtime.MutableState

/** 更多(...)菜单项: 导出歌曲。关闭下拉菜单后委托给 [onExport]。 */
internal class ExportMenuItemClick(
    private val onExport: () -> Unit,
    private val menuExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
                        menuExpanded.value = false
                        onExport()
                    }
}
