/*
 * Fixed option lists for the four singer filters: area, sex, first letter and genre. Each list
 * begins with an entry whose id is SingerSelection.ALL_ID, the same default every SingerSelection
 * field takes.
 */
package com.lorlalor.data.singer

object SingerFilterOptions {
    /**
     * Ids repeat across lists (2 is in areas, sexes and genres), so an id only has meaning within
     * its own list.
     */
    val areas = listOf(
        SingerFilterOption(SingerSelection.ALL_ID, "全部"),
        SingerFilterOption(200, "内地"),
        SingerFilterOption(2, "港台"),
        SingerFilterOption(5, "欧美"),
        SingerFilterOption(4, "日本"),
        SingerFilterOption(3, "韩国"),
    )

    val sexes = listOf(
        SingerFilterOption(SingerSelection.ALL_ID, "全部"),
        SingerFilterOption(0, "男"),
        SingerFilterOption(1, "女"),
        SingerFilterOption(2, "组合"),
    )

    /**
     * Ids come from index + 1, so A is 1 and Z is 26. '#' then takes 27, giving 28 entries in all.
     */
    val letters = listOf(SingerFilterOption(SingerSelection.ALL_ID, "全部")) +
        ('A'..'Z').mapIndexed { index, letter -> SingerFilterOption(index + 1, letter.toString()) } +
        SingerFilterOption(27, "#")

    /**
     * The list order sets the display order; the ids are not sorted.
     */
    val genres = listOf(
        SingerFilterOption(SingerSelection.ALL_ID, "全部"),
        SingerFilterOption(7, "流行"),
        SingerFilterOption(3, "说唱"),
        SingerFilterOption(19, "国风"),
        SingerFilterOption(4, "摇滚"),
        SingerFilterOption(2, "电子"),
        SingerFilterOption(8, "民谣"),
        SingerFilterOption(11, "R&B"),
        SingerFilterOption(37, "民族乐"),
        SingerFilterOption(93, "轻音乐"),
        SingerFilterOption(14, "爵士"),
        SingerFilterOption(33, "古典"),
        SingerFilterOption(13, "乡村"),
        SingerFilterOption(10, "蓝调"),
    )
}
