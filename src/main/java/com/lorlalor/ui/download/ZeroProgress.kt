/*
 * Lambda that always returns 0f, a zero progress value for callers.
 */
package com.lorlalor.ui.download

internal val ZeroProgress: () -> Float = { 0f }
