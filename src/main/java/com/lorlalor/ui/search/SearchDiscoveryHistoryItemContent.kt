package com.lorlalor.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer

/**
 * Draws one history keyword chip. The index comes from a lazy list sized by items.size, so it
 * stays in range.
 */
class SearchDiscoveryHistoryItemContent(
    val items: List<String>,
    val onKeywordClick: (String) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        val item = items[index]
        // Reuse the remembered click handler unless the callback or the keyword changed
        val function =
            composer.changed(onKeywordClick) or
                    composer.changed(item)
        var tmpCached = composer.rememberedValue()
        // Composer.Empty marks a slot that was never written, so the first composition always
        // stores a handler.
        if (function || tmpCached === Composer.Empty) {
            tmpCached =
                object : Function0<Unit> {
                    override fun invoke() {
                        onKeywordClick(item)
                    }
                }
            composer.updateRememberedValue(tmpCached)
        }
        KeywordChip(
            item,
            tmpCached as Function0<Unit>,
            composer,
            0,
        )
    }
}
