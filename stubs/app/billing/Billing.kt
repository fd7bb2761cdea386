/*
 * Stand-in for Google Play Billing: the Play Store app and its billing service are not on these
 * machines. The store's side lives in plain fields of BillingClient's companion, which a run or
 * a test may set and the app never does: catalogo (the products that the store offers, none by
 * default), compras (what the user owns, nothing by default) and pagar (whether the user pays on
 * the pay sheet; false by default, so the sheet answers USER_CANCELED, and only code among the
 * tests sets it). Connecting answers OK; a paid sheet adds a new, unacknowledged PURCHASED
 * purchase, and acknowledgePurchase marks it acknowledged. Listeners are called at once.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import java.util.UUID

class BillingResult internal constructor(val responseCode: Int)

interface BillingClientStateListener {
    fun onBillingSetupFinished(r: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(result: BillingResult, purchases: List<Purchase>)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(result: BillingResult, details: QueryProductDetailsResult)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(result: BillingResult)
}

class Purchase(val products: List<String>, val purchaseToken: String = UUID.randomUUID().toString()) {
    object PurchaseState {
        const val PURCHASED = 1
    }

    val purchaseState = PurchaseState.PURCHASED
    var isAcknowledged = false
        internal set
}

class ProductDetails(val productId: String, val subscriptionOfferDetails: List<SubscriptionOfferDetails>?) {
    class SubscriptionOfferDetails(val offerId: String?, val offerToken: String, val pricingPhases: PricingPhases)
    class PricingPhases(val pricingPhaseList: List<PricingPhase>)
    class PricingPhase(val formattedPrice: String)
}

class QueryProductDetailsResult internal constructor(val productDetailsList: List<ProductDetails>)

// Each params class is its own builder: newBuilder() and build() hand back the same object.
class PendingPurchasesParams private constructor() {
    fun enableOneTimeProducts() = this
    fun enablePrepaidPlans() = this
    fun build() = this

    companion object {
        @JvmStatic fun newBuilder() = PendingPurchasesParams()
    }
}

class QueryPurchasesParams private constructor() {
    internal var productType = ""
    fun setProductType(tipo: String) = apply { productType = tipo }
    fun build() = this

    companion object {
        @JvmStatic fun newBuilder() = QueryPurchasesParams()
    }
}

class QueryProductDetailsParams private constructor() {
    internal var productList = listOf<Product>()
    fun setProductList(lista: List<Product>) = apply { productList = lista }
    fun build() = this

    class Product private constructor() {
        internal var productId = ""
        fun setProductId(id: String) = apply { productId = id }
        fun setProductType(tipo: String) = this
        fun build() = this

        companion object {
            @JvmStatic fun newBuilder() = Product()
        }
    }

    companion object {
        @JvmStatic fun newBuilder() = QueryProductDetailsParams()
    }
}

class BillingFlowParams private constructor() {
    internal var productDetailsParamsList = listOf<ProductDetailsParams>()
    fun setProductDetailsParamsList(lista: List<ProductDetailsParams>) = apply { productDetailsParamsList = lista }
    fun build() = this

    class ProductDetailsParams private constructor() {
        internal var productDetails: ProductDetails? = null
        internal var offerToken = ""
        fun setProductDetails(detalles: ProductDetails) = apply { productDetails = detalles }
        fun setOfferToken(token: String) = apply { offerToken = token }
        fun build() = this

        companion object {
            @JvmStatic fun newBuilder() = ProductDetailsParams()
        }
    }

    companion object {
        @JvmStatic fun newBuilder() = BillingFlowParams()
    }
}

class AcknowledgePurchaseParams private constructor() {
    internal var purchaseToken = ""
    fun setPurchaseToken(token: String) = apply { purchaseToken = token }
    fun build() = this

    companion object {
        @JvmStatic fun newBuilder() = AcknowledgePurchaseParams()
    }
}

class BillingClient private constructor(private val alComprar: PurchasesUpdatedListener) {
    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
    }

    object ProductType {
        const val SUBS = "subs"
    }

    class Builder internal constructor() {
        private var alComprar: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { alComprar = listener }
        fun enablePendingPurchases(params: PendingPurchasesParams) = this
        fun enableAutoServiceReconnection() = this
        fun build() = BillingClient(alComprar ?: error("falta el listener de compras"))
    }

    var isReady = false
        private set

    fun startConnection(listener: BillingClientStateListener) {
        isReady = true
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) =
        listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK),
            if (params.productType == ProductType.SUBS) compras.toList() else emptyList())

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val ids = params.productList.map { it.productId }
        listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK),
            QueryProductDetailsResult(catalogo.filter { it.productId in ids }))
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val pedido = params.productDetailsParamsList.singleOrNull()
            ?: return BillingResult(BillingResponseCode.DEVELOPER_ERROR)
        val producto = pedido.productDetails?.takeIf { p ->
            p in catalogo && p.subscriptionOfferDetails.orEmpty().any { it.offerToken == pedido.offerToken }
        } ?: return BillingResult(BillingResponseCode.ITEM_UNAVAILABLE)
        if (!pagar) {
            alComprar.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
        } else {
            val compra = Purchase(listOf(producto.productId))
            compras += compra
            alComprar.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(compra))
        }
        return BillingResult(BillingResponseCode.OK)
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val compra = compras.firstOrNull { it.purchaseToken == params.purchaseToken }
        compra?.isAcknowledged = true
        listener.onAcknowledgePurchaseResponse(BillingResult(
            if (compra != null) BillingResponseCode.OK else BillingResponseCode.ITEM_UNAVAILABLE))
    }

    companion object {
        /** Lo que ofrece la tienda. */
        @JvmField val catalogo = mutableListOf<ProductDetails>()
        /** Lo que el usuario ya compró. */
        @JvmField val compras = mutableListOf<Purchase>()
        /** Si el usuario paga en la hoja de pago; solo las pruebas lo ponen en true. */
        @JvmField var pagar = false

        @JvmStatic fun newBuilder(context: Context) = Builder()
    }
}
