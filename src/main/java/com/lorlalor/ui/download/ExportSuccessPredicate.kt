package com.lorlalor.ui.download

/** Yields the negation of the given flag. */
internal class ExportSuccessPredicate : suspend (Boolean) -> Boolean {
    /**
     * Nothing suspends here; true gives false and false gives true.
     */
    override suspend fun invoke(p1: Boolean): Boolean = !p1
}
