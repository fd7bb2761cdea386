/*
 * Stand-in for the Google Mobile Ads SDK: the ad network is not reachable from these machines.
 * Initializing completes at once. The network's side is the plain field MobileAds.relleno, whether
 * a load fills (true by default); a run or a test may set it, the app never does. Showing an ad
 * logs it (tag MobileAds) and reports it closed; a rewarded ad grants its reward first.
 */
package com.google.android.gms.ads

import android.content.Context

open class AdError internal constructor()

class LoadAdError internal constructor() : AdError()

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

abstract class AdLoadCallback<T> {
    open fun onAdLoaded(anuncio: T) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(error: AdError) {}
}

class InitializationStatus internal constructor()

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}

object MobileAds {
    /** Si la red tiene anuncios para dar. */
    @JvmField var relleno = true

    internal fun <T> cargar(callback: AdLoadCallback<T>, anuncio: T) =
        if (relleno) callback.onAdLoaded(anuncio) else callback.onAdFailedToLoad(LoadAdError())

    @JvmStatic fun initialize(context: Context, listener: OnInitializationCompleteListener) =
        listener.onInitializationComplete(InitializationStatus())
}
