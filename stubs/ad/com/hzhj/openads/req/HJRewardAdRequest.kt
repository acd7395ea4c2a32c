// Stand-in for com.hzhj.openads.req.HJRewardAdRequest of the closed ad SDK: the placement, user
// and extras of a reward ad.
package com.hzhj.openads.req

class HJRewardAdRequest(
    val placementId: String,
    val userId: String,
    val options: Map<String, Any>,
)
