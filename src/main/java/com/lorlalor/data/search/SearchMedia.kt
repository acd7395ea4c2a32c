/*
 * Immutable search result item: an id, a title, a subtitle and a cover URL string.
 */
package com.lorlalor.data.search

data class SearchMedia(
    val id: String,
    val title: String,
    val subtitle: String,
    val coverUrl: String,
)
