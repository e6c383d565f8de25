/*
 * Keeps the set of enabled payment methods and runs one payment through Google Play Billing,
 * Alipay or WeChat, answering the caller with a FunnyPayResult. init must come first: it clears
 * the set, connects a BillingClient, always enables GooglePay and AliPay, and enables WechatPay
 * only with a non-empty AppID. Google and WeChat answer later, through the purchases listener and
 * through onWechatResp, which WXPayEntryActivity calls. So the pending lambda waits in
 * googleCallback or wechatCallback and is cleared when used, which means it reaches the caller at
 * most once. After a successful billing setup, purchases still held are sent to Unity as events.
 */
package com.belletec.sdk.pay.core

import android.app.Activity
import com.alipay.sdk.app.PayTask
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.belletec.sdk.pay.core.model.FunnyPayInfo
import com.belletec.sdk.pay.core.model.FunnyPayResult
import com.belletec.sdk.pay.core.model.FunnyPayStatus
import com.belletec.sdk.pay.core.model.PayCategory
import com.belletec.sdk.pay.core.unity.FunnyPayUnityListenerManager
import com.belletec.sdk.pay.core.utils.Logger
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * PayManager:管理已初始化的支付方式并调用各支付SDK
 */
object PayManager {
    /**
     * PayCategory codes enabled by the last init; pay refuses any code that is not in it.
     */
    private val payments = mutableSetOf<Int>()
    /**
     * Null until init runs; while it is null, queryProductDetails and consumeGooglePurchase answer
     * at once without calling Google Play.
     */
    private var billingClient: BillingClient? = null
    /**
     * Lambda of the Google purchase flow under way; a new payByGoogle replaces one still waiting.
     */
    private var googleCallback: ((FunnyPayResult) -> Unit)? = null
    /**
     * Created only when init gets an AppID; it is internal so that WXPayEntryActivity can pass
     * WeChat's intents to it.
     */
    internal var wxApi: IWXAPI? = null
    private var wechatCallback: ((FunnyPayResult) -> Unit)? = null

    fun init(activity: Activity, wechatAppId: String?) {
        // Cleared first so the set holds only what this call enables; for example, an init without
        // an AppID leaves no WechatPay.
        payments.clear()
        // Every purchase update goes to onGooglePurchasesUpdated, and the client holds the
        // application context, not the activity.
        val client = BillingClient.newBuilder(activity.applicationContext)
            .setListener { result, purchases -> onGooglePurchasesUpdated(result, purchases) }
            .enablePendingPurchases()
            .build()
        billingClient = client
        // Connecting is asynchronous; only a setup answered with OK goes on to report purchases
        // still owned.
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                Logger.logInfo("PayManager=>onBillingSetupFinished - code: ${billingResult.responseCode}")
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    notifyUnfinishedPurchases(client)
                }
            }

            override fun onBillingServiceDisconnected() {
                Logger.logInfo("PayManager=>onBillingServiceDisconnected")
            }
        })
        payments.add(PayCategory.GooglePay.code)
        payments.add(PayCategory.AliPay.code)
        if (!wechatAppId.isNullOrEmpty()) {
            wxApi = WXAPIFactory.createWXAPI(activity.applicationContext, wechatAppId, true).also {
                it.registerApp(wechatAppId)
            }
            payments.add(PayCategory.WechatPay.code)
        }
    }

    fun isPaymentExist(code: Int): Boolean {
        return payments.contains(code)
    }

    fun pay(activity: Activity, code: Int, payInfo: FunnyPayInfo, callback: (FunnyPayResult) -> Unit) {
        // An unknown or disabled code fails at once with code -1; for example, code 3 without an
        // AppID gives "payment 3 is not available".
        if (!isPaymentExist(code)) {
            callback(FunnyPayResult(FunnyPayStatus.FAILURE, -1, errorMsg = "payment $code is not available"))
            return
        }
        when (code) {
            PayCategory.GooglePay.code -> payByGoogle(activity, payInfo, callback)
            PayCategory.AliPay.code -> payByAli(activity, payInfo, callback)
            PayCategory.WechatPay.code -> payByWechat(payInfo, callback)
        }
    }

    /**
     * Consumes a Google purchase by its token and passes on Google's response code and debug
     * message, or -1 when init has not run.
     */
    fun consumeGooglePurchase(purchaseToken: String, callback: (Int, String) -> Unit) {
        val client = billingClient
        if (client == null) {
            callback(-1, "billing client is not initialised")
            return
        }
        val params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build()
        client.consumeAsync(params) { result, _ -> callback(result.responseCode, result.debugMessage) }
    }

    /**
     * queryProductDetails:查询Google Play商品详情
     */
    internal fun queryProductDetails(
        productIds: List<String>,
        callback: (BillingResult?, List<ProductDetails>) -> Unit
    ) {
        // Without a client, the callback gets a null result and no details, which callers read as
        // failure.
        val client = billingClient ?: return callback(null, emptyList())
        // Every id is queried as an in-app (INAPP) product; for example, ["gem_100"] becomes one
        // Product entry.
        val products = productIds.map {
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(it)
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        }
        val params = QueryProductDetailsParams.newBuilder().setProductList(products).build()
        client.queryProductDetailsAsync(params) { result, details -> callback(result, details) }
    }

    private fun payByGoogle(activity: Activity, payInfo: FunnyPayInfo, callback: (FunnyPayResult) -> Unit) {
        queryProductDetails(listOf(payInfo.productId)) { result, details ->
            val productDetails = details.firstOrNull()
            // A null or non-OK result, or no matching product, fails with the response code, or
            // with -1 when there is none.
            if (result?.responseCode != BillingClient.BillingResponseCode.OK || productDetails == null) {
                callback(FunnyPayResult(FunnyPayStatus.FAILURE, result?.responseCode ?: -1,
                    errorMsg = "product ${payInfo.productId} is not available: ${result?.debugMessage}"))
                return@queryProductDetails
            }
            // The orderId travels on the purchase as its account identifier, and purchaseToJson
            // returns it as orderId.
            val params = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build()
                ))
                .setObfuscatedAccountId(payInfo.orderId)
                .build()
            googleCallback = callback
            val launchResult = billingClient!!.launchBillingFlow(activity, params)
            // A failed launch brings no listener call, so its result goes through the same handler
            // to answer the caller once.
            if (launchResult.responseCode != BillingClient.BillingResponseCode.OK) {
                onGooglePurchasesUpdated(launchResult, null)
            }
        }
    }

    private fun onGooglePurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        // Updates with no pending lambda are dropped; clearing it before the call keeps a later
        // update from answering twice.
        val callback = googleCallback ?: return
        googleCallback = null
        val purchase = purchases?.firstOrNull()
        // OK with a purchase gives SUCCESS with the purchase JSON, and USER_CANCELED gives CANCEL.
        // Anything else, including OK without a purchase, gives FAILURE.
        callback(when {
            result.responseCode == BillingClient.BillingResponseCode.OK && purchase != null ->
                FunnyPayResult(FunnyPayStatus.SUCCESS, result.responseCode, purchaseToJson(purchase))
            result.responseCode == BillingClient.BillingResponseCode.USER_CANCELED ->
                FunnyPayResult(FunnyPayStatus.CANCEL, result.responseCode, errorMsg = "user cancelled")
            else -> FunnyPayResult(FunnyPayStatus.FAILURE, result.responseCode, errorMsg = result.debugMessage)
        })
    }

    /**
     * Only PURCHASED items are sent, each as its own event in purchaseToJson's form; pending ones
     * are not reported.
     */
    private fun notifyUnfinishedPurchases(client: BillingClient) {
        val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        client.queryPurchasesAsync(params) { result, purchases ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                    .forEach { FunnyPayUnityListenerManager.sendEventMessage(purchaseToJson(it)) }
            }
        }
    }

    /**
     * Gives, for example, {"purchaseToken":"t","productId":"gem_100","orderId":"order-1"}, with ""
     * for a missing product or account id.
     */
    private fun purchaseToJson(purchase: Purchase): String {
        return JSONObject()
            .put("purchaseToken", purchase.purchaseToken)
            .put("productId", purchase.products.firstOrNull() ?: "")
            .put("orderId", purchase.accountIdentifiers?.obfuscatedAccountId ?: "")
            .toString()
    }

    private fun payByAli(activity: Activity, payInfo: FunnyPayInfo, callback: (FunnyPayResult) -> Unit) {
        // payV2 blocks until Alipay finishes, so it runs on the IO dispatcher, and the callback
        // runs on that IO thread too.
        GlobalScope.launch(Dispatchers.IO) {
            val result = PayTask(activity).payV2(payInfo.prepayId, true)
            val status = result["resultStatus"] ?: ""
            // "9000" gives SUCCESS with code 0 and the result text, and "6001" gives CANCEL. Any
            // other status gives FAILURE with its number; for example, "4000" gives 4000 and a
            // missing status gives -1.
            callback(when (status) {
                "9000" -> FunnyPayResult(FunnyPayStatus.SUCCESS, 0, result["result"] ?: "")
                "6001" -> FunnyPayResult(FunnyPayStatus.CANCEL, 6001, errorMsg = result["memo"] ?: "")
                else -> FunnyPayResult(FunnyPayStatus.FAILURE, status.toIntOrNull() ?: -1, errorMsg = result["memo"] ?: "")
            })
        }
    }

    private fun payByWechat(payInfo: FunnyPayInfo, callback: (FunnyPayResult) -> Unit) {
        // WechatParam must be present for WeChat, while the prepayId comes from FunnyPayInfo
        // itself.
        val param = payInfo.wechatParam!!
        val req = PayReq().apply {
            appId = param.appId
            partnerId = param.partnerId
            prepayId = payInfo.prepayId
            packageValue = param.packageValue
            nonceStr = param.nonceStr
            timeStamp = param.timeStamp
            sign = param.sign
        }
        // Stored before sendReq so that onWechatResp finds it, whether it comes at once or later.
        wechatCallback = callback
        // A missing wxApi or a refused request is answered at once as FAILURE with code -1.
        if (wxApi?.sendReq(req) != true) {
            onWechatResp(-1, "WeChat could not be opened", null)
        }
    }

    /**
     * onWechatResp:微信支付结果,由WXPayEntryActivity转来
     */
    internal fun onWechatResp(errCode: Int, errStr: String?, prepayId: String?) {
        // Responses with no pending lambda are dropped. errCode 0 gives SUCCESS carrying the
        // prepayId, -2 gives CANCEL and any other code gives FAILURE, with default messages when
        // errStr is null.
        val callback = wechatCallback ?: return
        wechatCallback = null
        callback(when (errCode) {
            0 -> FunnyPayResult(FunnyPayStatus.SUCCESS, 0, prepayId ?: "")
            -2 -> FunnyPayResult(FunnyPayStatus.CANCEL, errCode, errorMsg = errStr ?: "user cancelled")
            else -> FunnyPayResult(FunnyPayStatus.FAILURE, errCode, errorMsg = errStr ?: "WeChat pay failed")
        })
    }
}
