/*
 * Measures free storage, in bytes, for music files.
 */
package com.lorlalor.ui.download

import android.content.Context
import android.os.Environment

/** 应用音乐目录的剩余可用空间；外部目录不可用时改用内部 filesDir。 */
internal fun freeSpaceBytes(context: Context): Long {
    val dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC)
        ?: context.filesDir
    // File.usableSpace gives 0 if the path names no partition.
    return dir.usableSpace
}
