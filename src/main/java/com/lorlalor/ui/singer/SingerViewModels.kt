/*
 * Maps every Throwable to one fixed message, whatever its cause.
 */
package com.lorlalor.ui.singer

internal fun Throwable.readableMessage(): String = "歌手内容暂时无法加载，请稍后重试"
