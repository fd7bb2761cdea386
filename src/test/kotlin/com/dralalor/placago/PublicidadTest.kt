/*
 * Checks Publicidad in three areas: consent reported to the page, the privacy form, and the
 * spacing and fallbacks of its interstitial and rewarded ads. Ads shown are counted as log lines
 * under the tag MobileAds, one per show, and MobileAds.relleno decides whether a load fills.
 */
package com.dralalor.placago

import android.app.Activity
import com.google.android.gms.ads.MobileAds
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Publicidad keeps its state for the whole sandbox: each test starts it and waits until it is ready. */
@RunWith(RobolectricTestRunner::class)
class PublicidadTest {
    private val a = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val privacidad = mutableListOf<Boolean>()

    @After
    fun rellenar() {
        // relleno is a static field, so each test leaves it filling for the next.
        MobileAds.relleno = true
    }

    private fun iniciar() {
        Publicidad.iniciar(a) { privacidad += it }
        esperarPublicidad()
    }

    private fun mostrados() = ShadowLog.getLogsForTag("MobileAds").size

    @Test
    fun conConsentimientoCargaAnunciosYOfreceLaPrivacidad() {
        iniciar()
        assertTrue(privacidad.isNotEmpty() && privacidad.all { it })
        Publicidad.opcionesDePrivacidad(a)
        assertEquals(1, ShadowLog.getLogsForTag("UserMessagingPlatform").size)
        assertTrue(privacidad.last())
        Publicidad.mostrarVideo(a) {}
        assertEquals(1, mostrados())
    }

    @Test
    fun pantallaCompletaAloSumoUnaCadaDosMinutos() {
        iniciar()
        // Más allá de cualquier anuncio que haya mostrado otra prueba.
        ShadowSystemClock.advanceBy(Duration.ofDays(1))
        var despues = 0
        Publicidad.mostrarPantallaCompleta(a) { despues++ }
        // At 119 s after the last interstitial, the callback still runs but no ad is shown; one
        // more second, 120 s, shows the next one.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(119))
        Publicidad.mostrarPantallaCompleta(a) { despues++ }
        assertEquals(2, despues)
        assertEquals(1, mostrados())
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        Publicidad.mostrarPantallaCompleta(a) { despues++ }
        assertEquals(3, despues)
        assertEquals(2, mostrados())
    }

    @Test
    fun videoDaPremioYSinVideoAvisaYDaFalse() {
        iniciar()
        val gano = mutableListOf<Boolean>()
        MobileAds.relleno = false
        // The first video plays the ad loaded beforehand. The reload fails, so the second call has
        // none, gives false and shows the toast.
        Publicidad.mostrarVideo(a) { gano += it }
        Publicidad.mostrarVideo(a) { gano += it }
        assertEquals(listOf(true, false), gano)
        assertEquals("No hay video disponible por ahora", ShadowToast.getTextOfLatestToast())
        MobileAds.relleno = true
        // Filling again doesn't serve this call, which finds nothing loaded and gives false; the
        // next one gets the ad loaded in the meantime.
        Publicidad.mostrarVideo(a) { gano += it }
        Publicidad.mostrarVideo(a) { gano += it }
        assertEquals(listOf(true, false, false, true), gano)
    }
}
