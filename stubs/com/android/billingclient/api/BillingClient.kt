// Stand-in for Google Play Billing, which no registry here serves: the members the SDK calls, in the
// billing library's names, backed by GooglePlayStandIn's catalogue and owned purchases.
// Callbacks run at once on the caller's thread.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import java.text.NumberFormat
import java.util.Currency
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * The store that the stand-in answers from. Only the host's or a test's own call fills the
 * catalogue or sets [pays]; unpaid, the purchase flow answers as if the user cancelled.
 */
object GooglePlayStandIn {
    internal val catalogue = ConcurrentHashMap<String, ProductDetails>()
    internal val owned = ConcurrentHashMap<String, Purchase>()

    @Volatile
    var pays = false

    fun addProduct(productId: String, title: String, description: String, priceMicros: Long, currencyCode: String) {
        val format = NumberFormat.getCurrencyInstance().apply { currency = Currency.getInstance(currencyCode) }
        val price = format.format(priceMicros / 1_000_000.0)
        catalogue[productId] = ProductDetails(productId, title, description,
            ProductDetails.OneTimePurchaseOfferDetails(price, priceMicros, currencyCode))
    }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_UNAVAILABLE = 4
        const val ITEM_NOT_OWNED = 8
    }

    object ProductType {
        const val INAPP = "inapp"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        /**
         * Ignored here; in Play Billing build() throws unless pending purchases are enabled, which
         * this stub never checks.
         */
        fun enablePendingPurchases() = this
        fun build() = BillingClient(listener ?: throw IllegalArgumentException("Please provide a valid listener"))
    }

    fun startConnection(listener: BillingClientStateListener) {
        // Reports OK at once without binding to the Play service; the real client connects
        // asynchronously and can report setup errors or disconnection.
        listener.onBillingSetupFinished(result(BillingResponseCode.OK))
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val details = params.productList.mapNotNull { GooglePlayStandIn.catalogue[it.productId] }
        listener.onProductDetailsResponse(result(BillingResponseCode.OK), details)
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        // Uses only the first product and ignores the activity, showing no purchase screen, unlike
        // Play Billing, which opens its own purchase UI.
        val productId = params.productDetailsParamsList.first().productDetails.productId
        if (!GooglePlayStandIn.catalogue.containsKey(productId)) {
            return result(BillingResponseCode.ITEM_UNAVAILABLE, "item unavailable")
        }
        if (!GooglePlayStandIn.pays) {
            listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "user cancelled"), null)
        } else {
            val purchase = Purchase(UUID.randomUUID().toString(), listOf(productId),
                AccountIdentifiers(params.obfuscatedAccountId))
            GooglePlayStandIn.owned[purchase.purchaseToken] = purchase
            listener.onPurchasesUpdated(result(BillingResponseCode.OK), listOf(purchase))
        }
        return result(BillingResponseCode.OK)
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        val code = if (GooglePlayStandIn.owned.remove(params.purchaseToken) != null) BillingResponseCode.OK
        else BillingResponseCode.ITEM_NOT_OWNED
        listener.onConsumeResponse(result(code, if (code == BillingResponseCode.OK) "" else "item not owned"), params.purchaseToken)
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        // Ignores the product type in params and returns every owned purchase, whereas Play
        // Billing lists only purchases of the queried type.
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), GooglePlayStandIn.owned.values.toList())
    }

    private fun result(code: Int, message: String = "") = BillingResult(code, message)

    companion object { fun newBuilder(context: Context) = Builder() }
}

class BillingResult internal constructor(val responseCode: Int, val debugMessage: String)

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails>)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

class ProductDetails internal constructor(
    val productId: String,
    val title: String,
    val description: String,
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails?
) {
    class OneTimePurchaseOfferDetails internal constructor(
        val formattedPrice: String,
        val priceAmountMicros: Long,
        val priceCurrencyCode: String
    )
}

class AccountIdentifiers internal constructor(val obfuscatedAccountId: String?)

class Purchase internal constructor(
    val purchaseToken: String,
    val products: List<String>,
    val accountIdentifiers: AccountIdentifiers?
) {
    /**
     * Fixed at PURCHASED in this stub; real purchases can also be PENDING.
     */
    val purchaseState = PurchaseState.PURCHASED

    object PurchaseState {
        const val PURCHASED = 1
    }
}

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Product private constructor(val productId: String) {
        class Builder internal constructor() {
            private var productId = ""
            fun setProductId(productId: String) = apply { this.productId = productId }
            fun setProductType(productType: String) = this
            fun build() = Product(productId)
        }

        companion object { fun newBuilder() = Builder() }
    }

    class Builder internal constructor() {
        private var productList = emptyList<Product>()
        fun setProductList(productList: List<Product>) = apply { this.productList = productList }
        fun build() = QueryProductDetailsParams(productList)
    }

    companion object { fun newBuilder() = Builder() }
}

class BillingFlowParams private constructor(
    val productDetailsParamsList: List<ProductDetailsParams>,
    val obfuscatedAccountId: String?
) {
    class ProductDetailsParams private constructor(val productDetails: ProductDetails) {
        class Builder internal constructor() {
            private var productDetails: ProductDetails? = null
            fun setProductDetails(productDetails: ProductDetails) = apply { this.productDetails = productDetails }
            fun build() = ProductDetailsParams(productDetails!!)
        }

        companion object { fun newBuilder() = Builder() }
    }

    class Builder internal constructor() {
        private var productDetailsParamsList = emptyList<ProductDetailsParams>()
        private var obfuscatedAccountId: String? = null
        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { productDetailsParamsList = list }
        fun setObfuscatedAccountId(id: String) = apply { obfuscatedAccountId = id }
        fun build() = BillingFlowParams(productDetailsParamsList, obfuscatedAccountId)
    }

    companion object { fun newBuilder() = Builder() }
}

class ConsumeParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var purchaseToken = ""
        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
        fun build() = ConsumeParams(purchaseToken)
    }

    companion object { fun newBuilder() = Builder() }
}

class QueryPurchasesParams private constructor() {
    class Builder internal constructor() {
        fun setProductType(productType: String) = this
        fun build() = QueryPurchasesParams()
    }

    companion object { fun newBuilder() = Builder() }
}
