// Stand-in for com.hzhj.openads.HJRewardVerify of the closed ad SDK: the reward details passed with
// onVideoRewarded; AdManager reads none of them.
package com.hzhj.openads

class HJRewardVerify
