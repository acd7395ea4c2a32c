/*
 * An exception whose message is the error code and that also exposes a numeric status code.
 */
package com.lorlalor.data.music

class QQMusicWebApiException(
    val statusCode: Int,
    val errorCode: String,
) : Exception(errorCode)
