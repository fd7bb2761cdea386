/*
 * Asks the consent SDK for permission, starts Mobile Ads once, and keeps at most one loaded
 * interstitial and one loaded rewarded ad ready to show. iniciar must be called first. Whenever
 * consent allows ads, it reaches arrancar, which initializes the SDK on a background thread and
 * then, on the UI thread, sets lista and starts both loads. The two show methods use up the cached
 * ad, run the caller's callback on every path, and start a new load afterwards. All state lives in
 * fields of this shared object, which the UI thread and the SDK callbacks both write.
 */
package com.dralalor.placago

import android.app.Activity
import android.os.SystemClock
import android.widget.Toast
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import java.util.concurrent.atomic.AtomicBoolean

/**
 * La tanda de publicidad: intersticiales, un video con recompensa y el consentimiento de
 * privacidad.
 */
object Publicidad {

    /**
     * 2 * 60 * 1000 = 120000 ms, measured with elapsedRealtime so changes to the wall clock do not
     * affect it.
     */
    private const val ESPERA_PANTALLA_MS = 2 * 60 * 1000L

    /**
     * No load starts while this is false, so nothing is requested before MobileAds.initialize has
     * finished.
     */
    private var lista = false
    /**
     * These flags keep a second load from starting while one is still in flight.
     */
    private var cargandoVideo = false
    private var cargandoPantalla = false
    /**
     * A value of 0 means no interstitial has been shown yet, which skips the cooldown check.
     */
    private var ultimaPantalla = 0L

    private var video: RewardedAd? = null
    private var pantalla: InterstitialAd? = null

    private var consentimiento: ConsentInformation? = null
    /**
     * Atomic because arrancar can be reached from the immediate check in iniciar and from either
     * consent callback, possibly more than once.
     */
    private val arrancada = AtomicBoolean(false)

    // Se avisa si el usuario todavía tiene algo para revisar la privacidad.
    private var avisarPrivacidad: (Boolean) -> Unit = {}

    /**
     * Pide el consentimiento de privacidad; la publicidad arranca solo cuando ya se pueden
     * pedir anuncios.
     */
    fun iniciar(activity: Activity, alSaberPrivacidad: (Boolean) -> Unit) {
        avisarPrivacidad = alSaberPrivacidad
        val informacion = UserMessagingPlatform.getConsentInformation(activity)
        consentimiento = informacion
        informacion.requestConsentInfoUpdate(
            activity,
            ConsentRequestParameters.Builder().build(),
            {
                // Ahora sí, el formulario si corresponde.
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) {
                    revisarPrivacidad()
                    if (informacion.canRequestAds()) arrancar(activity)
                }
            },
            {
                // Si no se pudo actualizar el consentimiento, se arranca con lo que haya.
                if (informacion.canRequestAds()) arrancar(activity)
            }
        )
        // Consent granted in an earlier session may already allow ads, so loading starts without
        // waiting for the update to finish.
        if (informacion.canRequestAds()) arrancar(activity)
    }

    private fun revisarPrivacidad() {
        // Passes true only when the status is REQUIRED, so the caller can decide whether to offer
        // the privacy options.
        avisarPrivacidad(
            consentimiento?.privacyOptionsRequirementStatus ==
                ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
        )
    }

    /** Para volver a mostrar el formulario de opciones de privacidad. */
    fun opcionesDePrivacidad(activity: Activity) {
        UserMessagingPlatform.showPrivacyOptionsForm(activity) { revisarPrivacidad() }
    }

    private fun arrancar(activity: Activity) {
        // Only the first caller gets false back and goes on; every later call returns here.
        if (arrancada.getAndSet(true)) return
        Thread {
            MobileAds.initialize(activity) {}
            activity.runOnUiThread {
                lista = true
                revisarPrivacidad()
                cargarPantalla(activity)
                cargarVideo(activity)
            }
        }.start()
    }

    private fun cargarPantalla(activity: Activity) {
        // The failure callback clears cargandoPantalla and leaves pantalla null, so the next show
        // call tries the load again.
        if (!lista || cargandoPantalla || pantalla != null) return
        cargandoPantalla = true
        InterstitialAd.load(
            activity, BuildConfig.ID_INTERSTICIAL, AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(anuncio: InterstitialAd) { pantalla = anuncio; cargandoPantalla = false }
                override fun onAdFailedToLoad(error: LoadAdError) { pantalla = null; cargandoPantalla = false }
            }
        )
    }

    private fun cargarVideo(activity: Activity) {
        if (!lista || cargandoVideo || video != null) return
        cargandoVideo = true
        RewardedAd.load(
            activity, BuildConfig.ID_RECOMPENSA, AdRequest.Builder().build(),
            object : RewardedAdLoadCallback() {
                override fun onAdLoaded(anuncio: RewardedAd) { video = anuncio; cargandoVideo = false }
                override fun onAdFailedToLoad(error: LoadAdError) { video = null; cargandoVideo = false }
            }
        )
    }

    /** Pantalla completa, a lo sumo una cada dos minutos. */
    fun mostrarPantallaCompleta(activity: Activity, despues: () -> Unit) {
        // With nothing cached, the caller goes on at once and a load is attempted.
        val anuncio = pantalla ?: run { despues(); cargarPantalla(activity); return }
        val ahora = SystemClock.elapsedRealtime()
        // Example: an ad was shown at 100000 and this call comes at 190000. The gap is 90000,
        // which is less than 120000, so the call is skipped and the cached ad is kept.
        if (ultimaPantalla != 0L && ahora - ultimaPantalla < ESPERA_PANTALLA_MS) {
            despues()
            cargarPantalla(activity)
            return
        }
        anuncio.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                pantalla = null; despues(); cargarPantalla(activity)
            }
            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                pantalla = null; despues(); cargarPantalla(activity)
            }
        }
        // Set before show, so the cooldown also counts an ad that then fails to show.
        ultimaPantalla = ahora
        anuncio.show(activity)
    }

    /** Video con recompensa: el callback llega gane o no, solo cambia el booleano. */
    fun mostrarVideo(activity: Activity, alTerminar: (gano: Boolean) -> Unit) {
        val anuncio = video
        if (anuncio == null) {
            // With no rewarded ad ready, the user sees a toast, the caller gets false, and a load
            // starts.
            Toast.makeText(activity, activity.getString(R.string.sin_video), Toast.LENGTH_SHORT).show()
            alTerminar(false)
            cargarVideo(activity)
            return
        }
        // This flips only in the reward listener, so closing the video before the reward reports
        // false.
        var gano = false
        anuncio.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                video = null; alTerminar(gano); cargarVideo(activity)
            }
            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                video = null; alTerminar(false); cargarVideo(activity)
            }
        }
        anuncio.show(activity) { gano = true }
    }
}
