/*
 * Immutable result of one chart fetch, holding its header fields, reported song total and parsed
 * songs.
 */
package com.lorlalor.data.ranking

data class RankingDetail(
  val topId: Int,
  val title: String,
  val updateTime: String,
  val listenCount: Long,
  val total: Int,
  val songs: List<RankingSong>,
)
