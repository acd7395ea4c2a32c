/*
 * Predicate that is true for ids not found in the given set, usable with filter or removeAll.
 */
package com.lorlalor.ui.download

import java.util.HashSet

/**
 * 判断 id 是否不在可用集合中：不在时返回 true。
 */
internal class NotAvailableFilter(
    private val available: HashSet<String>,
) : (String) -> Boolean {
    override fun invoke(it: String): Boolean = it !in available
}
