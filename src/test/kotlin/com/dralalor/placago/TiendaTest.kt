/*
 * Checks the Play helpers against store classes whose state the tests set. Actualizacion reports
 * whether the store has a newer version and opens the listing, and Calificar asks for a review
 * while the activity is alive. Facturacion reports the Pro price and status and handles buying.
 * That state lives in static fields, which olvidarLaTienda resets after each test, and callbacks
 * posted to the main looper run only when idle() is called.
 */
package com.dralalor.placago

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetails.PricingPhase
import com.android.billingclient.api.ProductDetails.PricingPhases
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails
import com.android.billingclient.api.Purchase
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** Google Play: actualización, reseña y suscripción Pro. */
@RunWith(RobolectricTestRunner::class)
class TiendaTest {
    private val a = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * Two offers: a promotion with an offerId, free and then $ 2.000, and the base offer with a
     * null offerId at $ 2.500, the price that iniciar is expected to report.
     */
    private val pro = ProductDetails("pro_mensual", listOf(
        SubscriptionOfferDetails("promo", "oferta-promo", PricingPhases(listOf(PricingPhase("Gratis"), PricingPhase("$ 2.000")))),
        SubscriptionOfferDetails(null, "oferta-base", PricingPhases(listOf(PricingPhase("$ 2.500"))))))

    @After
    fun olvidarLaTienda() {
        AppUpdateManagerFactory.versionEnTienda = 0
        BillingClient.catalogo.clear()
        BillingClient.compras.clear()
        BillingClient.pagar = false
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun verAvisaSoloSiPlayTieneUnaVersionMasNueva() {
        val visto = mutableListOf<Boolean>()
        Actualizacion.ver(a) { visto += it }
        AppUpdateManagerFactory.versionEnTienda = 2
        Actualizacion.ver(a) { visto += it }
        idle()
        // The first call, with the store at version 0, gives false; with the store at 2, the
        // second gives true.
        assertEquals(listOf(false, true), visto)
    }

    @Test
    fun abrirPlayVaALaTiendaYSinEllaALaWeb() {
        Actualizacion.abrirPlay(a)
        // Robolectric doesn't check activities by default, so the market: intent is recorded as
        // started.
        assertEquals("market://details?id=com.dralalor.placago", shadowOf(a).nextStartedActivity.dataString)
        // Sin app de tienda, solo un navegador.
        shadowOf(a.application).checkActivities(true)
        val navegador = ComponentName("navegador", "navegador.Web")
        shadowOf(a.packageManager).addActivityIfNotPresent(navegador)
        shadowOf(a.packageManager).addIntentFilterForActivity(navegador,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        // Now nothing handles market:, so the https listing opens in the browser instead.
        Actualizacion.abrirPlay(a)
        assertEquals("https://play.google.com/store/apps/details?id=com.dralalor.placago", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test
    fun pedirLanzaLaResenaSalvoQueLaActividadTermine() {
        Calificar.pedir(a)
        idle()
        assertEquals(1, ShadowLog.getLogsForTag("ReviewManager").size)
        a.finish()
        // After finish(), no second review is logged.
        Calificar.pedir(a)
        idle()
        assertEquals(1, ShadowLog.getLogsForTag("ReviewManager").size)
    }

    private fun iniciar(): Pair<List<Boolean>, List<String>> {
        val esPro = mutableListOf<Boolean>()
        val precio = mutableListOf<String>()
        Facturacion.iniciar(a, { esPro += it }, { precio += it })
        return esPro to precio
    }

    @Test
    fun iniciarAvisaElPrecioBaseYProSoloConLaSuscripcion() {
        BillingClient.catalogo += pro
        val (esPro, precio) = iniciar()
        // With nothing owned, Pro is reported false once.
        assertEquals(listOf(false), esPro)
        assertEquals(listOf("$ 2.500"), precio)
        val comprada = Purchase(listOf("pro_mensual"))
        BillingClient.compras += comprada
        // The purchase is found on the next check, reported as Pro and acknowledged.
        Facturacion.revisarCompras()
        assertTrue(esPro.last())
        assertTrue(comprada.isAcknowledged)
    }

    @Test
    fun comprarSinProductoAvisaElError() {
        iniciar()
        Facturacion.comprar(a)
        assertEquals("No se pudo abrir la compra. Probá de nuevo más tarde.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun comprarSinPagarNoDaProYPagandoSiYQuedaConfirmada() {
        BillingClient.catalogo += pro
        val (esPro, _) = iniciar()
        Facturacion.comprar(a)
        // A cancelled pay sheet shows no toast and adds no Pro report.
        assertNull(ShadowToast.getLatestToast())
        assertEquals(listOf(false), esPro)
        BillingClient.pagar = true
        Facturacion.comprar(a)
        assertEquals(listOf(false, true), esPro)
        // Paying reports Pro and acknowledges the one new purchase.
        assertTrue(BillingClient.compras.single().isAcknowledged)
    }
}
