/* Stand-in for the Google Mobile Ads SDK: interstitial ads (see MobileAds.kt). */
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.MobileAds

abstract class InterstitialAdLoadCallback : AdLoadCallback<InterstitialAd>()

class InterstitialAd private constructor(private val bloque: String) {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    /**
     * Reports the ad closed at once; the SDK does so only when the user closes it.
     */
    fun show(activity: Activity) {
        Log.i("MobileAds", "intersticial $bloque mostrado")
        fullScreenContentCallback?.onAdDismissedFullScreenContent()
    }

    companion object {
        @JvmStatic fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) =
            MobileAds.cargar(callback, InterstitialAd(adUnitId))
    }
}
