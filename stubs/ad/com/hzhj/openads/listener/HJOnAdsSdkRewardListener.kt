// Stand-in for com.hzhj.openads.listener.HJOnAdsSdkRewardListener of the closed ad SDK: the reward
// ad callbacks AdManager implements.
package com.hzhj.openads.listener

import com.hzhj.openads.HJRewardVerify
import com.hzhj.openads.domain.HJAdError

interface HJOnAdsSdkRewardListener {
    fun onVideoAdLoadSuccess(placementId: String?)
    fun onVideoAdPlayStart()
    fun onVideoAdPlayEnd()
    fun onVideoRewarded(transId: String?, rewardVerify: HJRewardVerify?)
    fun onVideoAdClosed()
    fun onVideoAdClicked()
    fun onVideoAdLoadError(error: HJAdError?, placementId: String?)
    fun onVideoAdPlayError(error: HJAdError?, placementId: String?)
}
