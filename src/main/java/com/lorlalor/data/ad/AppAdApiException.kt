package com.lorlalor.data.ad

/**
 * The exception message equals code, and statusCode is held only as a property.
 */
class AppAdApiException(
    val statusCode: Int,
    val code: String,
) : Exception(code)
