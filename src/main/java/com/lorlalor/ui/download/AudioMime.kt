package com.lorlalor.ui.download

import android.webkit.MimeTypeMap

/** MIME type of a downloaded audio file from its extension, or the any-audio wildcard when unknown. */
internal fun audioMime(fileName: String): String =
    MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substringAfterLast('.').lowercase()) ?: "audio/*"
