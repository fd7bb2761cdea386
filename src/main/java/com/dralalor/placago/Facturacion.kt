package com.dralalor.placago

import android.app.Activity
import android.widget.Toast
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

/**
 * Suscripción Pro (Google Play Billing).
 *
 * El producto es una suscripción con ID "pro_mensual". Si Play no encuentra el
 * producto, "comprar" avisa con un error.
 *
 * Flujo: comprar → suscripción activa; se reconcilia al conectar (y con cada
 * compra nueva).
 */
object Facturacion {

    private const val PRODUCTO = "pro_mensual"

    private var cliente: BillingClient? = null
    private var detalles: ProductDetails? = null

    /** Callbacks: esto solo avisa el estado de Pro y el precio. */
    private var avisarPro: (Boolean) -> Unit = {}
    private var avisarPrecio: (String) -> Unit = {}

    /** Conecta con Play y, al conectar, reconcilia compras y trae el precio. */
    fun iniciar(a: Activity, alSaberPro: (Boolean) -> Unit, alSaberPrecio: (String) -> Unit) {
        avisarPro = alSaberPro
        avisarPrecio = alSaberPrecio
        // Recibe las compras NUEVAS (el usuario termina el pago).
        val c = BillingClient.newBuilder(a.applicationContext)
                .setListener { result, compras ->
                    if (result.responseCode == BillingClient.BillingResponseCode.OK && compras != null) {
                        procesar(compras)
                    }
                }
                // Declara qué compras "pendientes" acepta la app.
                .enablePendingPurchases(
                        PendingPurchasesParams.newBuilder()
                                .enableOneTimeProducts()
                                .enablePrepaidPlans()
                                .build()
                )
                .enableAutoServiceReconnection()
                .build()
        cliente = c
        c.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(r: BillingResult) {
                if (r.responseCode != BillingClient.BillingResponseCode.OK) return
                revisarCompras()   // reconcilia suscripción existente
                buscarProducto()   // trae precio y detalles para "comprar"
            }
            override fun onBillingServiceDisconnected() { /* se reconecta solo */ }
        })
    }

    /** Consulta las suscripciones activas y avisa si hay Pro. */
    fun revisarCompras() {
        val c = cliente ?: return
        if (!c.isReady) return
        val params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS).build()
        c.queryPurchasesAsync(params) { r, compras ->
            // Solo si la consulta salió bien deducimos el estado: cualquier
            // código de error deja el estado como está.
            if (r.responseCode != BillingClient.BillingResponseCode.OK) return@queryPurchasesAsync
            var tiene = false
            for (purchase in compras) {
                if (purchase.products.contains(PRODUCTO) &&
                        purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    tiene = true
                    break
                }
            }
            procesar(compras)   // acknowledge si faltara
            avisarPro(tiene)
        }
    }

    /** Trae el producto y el precio mostrable. */
    private fun buscarProducto() {
        val c = cliente ?: return
        val params = QueryProductDetailsParams.newBuilder()
                .setProductList(listOf(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(PRODUCTO)
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build()))
                .build()
        c.queryProductDetailsAsync(params) { r, resultado ->
            if (r.responseCode != BillingClient.BillingResponseCode.OK) return@queryProductDetailsAsync
            detalles = resultado.productDetailsList.firstOrNull()
            // Primera oferta sin oferta promocional (la oferta base).
            val oferta = detalles?.subscriptionOfferDetails
                    ?.firstOrNull { it.offerId == null } ?: return@queryProductDetailsAsync
            val fase = oferta.pricingPhases.pricingPhaseList.lastOrNull()
            fase?.formattedPrice?.let { avisarPrecio(it) }
        }
    }

    /** Abre la hoja de pago de Play para la suscripción. */
    fun comprar(a: Activity) {
        val c = cliente
        val d = detalles
        if (c == null || !c.isReady || d == null) {
            Toast.makeText(a, a.getString(R.string.compra_error), Toast.LENGTH_LONG).show()
            if (c != null && c.isReady) buscarProducto()
            return
        }
        // Prefiere una oferta con ID; si no hay, la primera disponible.
        val oferta = d.subscriptionOfferDetails?.firstOrNull { it.offerId != null }
                ?: d.subscriptionOfferDetails?.firstOrNull()
        if (oferta == null) {
            Toast.makeText(a, a.getString(R.string.compra_error), Toast.LENGTH_LONG).show(); return
        }
        val flujo = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(listOf(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(d)
                                .setOfferToken(oferta.offerToken)
                                .build()))
                .build()
        c.launchBillingFlow(a, flujo)
    }

    /** Confirma la suscripción (acknowledge) y avisa que es Pro. */
    private fun procesar(compras: List<Purchase>) {
        val c = cliente ?: return
        for (p in compras) {
            if (!p.products.contains(PRODUCTO) ||
                    p.purchaseState != Purchase.PurchaseState.PURCHASED) continue
            if (!p.isAcknowledged) {
                c.acknowledgePurchase(
                        AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.purchaseToken).build()
                ) { }
            }
            avisarPro(true)
        }
    }
}
