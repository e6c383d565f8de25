/*
 * Asks PayManager for Google Play product details and answers Unity once through its callback. A
 * failure carries the billing response code, or -1 with a fixed message when there is no billing
 * client; otherwise the answer is a JSON array with one object per product returned.
 */
package com.belletec.sdk.pay.core.bridge

import com.android.billingclient.api.BillingClient
import com.belletec.sdk.base.unity.UnityThreadHandler
import com.belletec.sdk.base.unity.callback.FunnySdkUnityCallBack
import com.belletec.sdk.pay.core.PayManager
import com.belletec.sdk.pay.core.utils.Logger
import org.json.JSONArray
import org.json.JSONObject

/**
 * fetchProductDetails:查询Google Play商品详情,以JSON数组回调给Unity
 */
fun fetchProductDetails(
    productIds: List<String>, wrapper: FunnySdkPayWrapper4Unity, funnyUnityCallBack: FunnySdkUnityCallBack
) {
    Logger.logInfo("${wrapper.javaClass.simpleName}=>fetchProductDetails - productIds: $productIds")
    PayManager.queryProductDetails(productIds) { result, details ->
        if (result?.responseCode != BillingClient.BillingResponseCode.OK) {
            UnityThreadHandler.invokeFailureHandler(
                funnyUnityCallBack,
                result?.responseCode ?: -1, result?.debugMessage ?: "billing client is not initialised"
            )
            return@queryProductDetails
        }
        // Ids Google does not return are simply absent, so an OK answer with no products still
        // succeeds as [].
        val products = JSONArray()
        for (productDetails in details) {
            // Price fields come from the one-time offer, falling back to "", 0 and "" without one;
            // for example, 990000 micros is 0.99 in the currency code.
            val offer = productDetails.oneTimePurchaseOfferDetails
            products.put(
                JSONObject()
                    .put("productId", productDetails.productId)
                    .put("title", productDetails.title)
                    .put("description", productDetails.description)
                    .put("formattedPrice", offer?.formattedPrice ?: "")
                    .put("priceAmountMicros", offer?.priceAmountMicros ?: 0L)
                    .put("priceCurrencyCode", offer?.priceCurrencyCode ?: "")
            )
        }
        UnityThreadHandler.invokeSuccessHandler(funnyUnityCallBack, products.toString())
    }
}
