package com.lorlalor.ui.history

/** 判断 key 是否不在 availableKeys 里。 */
internal class MissingKeyFilter(
    private val availableKeys: HashSet<String>,
) : (String) -> Boolean {
    /**
     * HashSet lookup keeps each check constant time, unlike scanning a list.
     */
    override fun invoke(it: String): Boolean = it !in availableKeys
}
