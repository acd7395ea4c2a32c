package com.lorlalor.ui.download

/** Yields the negation of the given flag. */
internal class NotLoadingPredicate : suspend (Boolean) -> Boolean {
    /**
     * Nothing suspends here; true gives false and false gives true.
     */
    override suspend fun invoke(loading: Boolean): Boolean = !loading
}
