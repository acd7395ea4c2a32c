/*
 * Holds one music video's id, title, artist, view count and cover URL as strings.
 */
package com.lorlalor.data.home

data class QQMusicVideo(
    val videoId: String,
    val title: String,
    val artist: String,
    val viewCount: String, // 播放数文字
    val coverUrl: String,
)
