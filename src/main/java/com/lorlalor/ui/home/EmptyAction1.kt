/*
 * Singleton zero-argument callback whose invoke does nothing and returns Unit.
 */
package com.lorlalor.ui.home

internal object EmptyAction1 : () -> Unit {
    override fun invoke() = Unit
}
