/* Stand-in for the Google Mobile Ads SDK: rewarded ads (see MobileAds.kt). */
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.MobileAds

abstract class RewardedAdLoadCallback : AdLoadCallback<RewardedAd>()

class RewardItem internal constructor()

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(reward: RewardItem)
}

class RewardedAd private constructor(private val bloque: String) {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    /**
     * Grants the reward and reports closing at once; the SDK waits for the user to watch and close
     * it.
     */
    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        Log.i("MobileAds", "video $bloque mostrado")
        listener.onUserEarnedReward(RewardItem())
        fullScreenContentCallback?.onAdDismissedFullScreenContent()
    }

    companion object {
        @JvmStatic fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) =
            MobileAds.cargar(callback, RewardedAd(adUnitId))
    }
}
