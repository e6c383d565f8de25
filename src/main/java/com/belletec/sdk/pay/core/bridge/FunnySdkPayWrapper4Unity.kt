/*
 * Bridges calls from Unity into the pay SDK. RegisterEventMessage registers the Unity listener and
 * InitSdk turns on debug logging, and both then initialise PayGlobalManager with the current Unity
 * activity. Queries such as device id, region and payment availability answer synchronously.
 * ExecutePayment checks the JSON order for the chosen payment code before handing it to
 * PayManager, and FetchProductList checks the sku list before fetching on the IO dispatcher.
 * Validation failures go straight to the callback with code -1. Payment results are posted through
 * the shared main-looper Handler and then forwarded to Unity through UnityThreadHandler.
 */
package com.belletec.sdk.pay.core.bridge

import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import com.belletec.sdk.base.unity.UnityThreadHandler
import com.belletec.sdk.base.unity.callback.FunnySdkUnityCallBack
import com.belletec.sdk.base.utils.DeviceTool
import com.belletec.sdk.base.utils.JSONTool
import com.belletec.sdk.pay.core.PayGlobalManager
import com.belletec.sdk.pay.core.PayManager
import com.belletec.sdk.pay.core.model.FunnyPayInfo
import com.belletec.sdk.pay.core.model.FunnyPayStatus
import com.belletec.sdk.pay.core.model.PayCategory
import com.belletec.sdk.pay.core.unity.FunnyPayUnityListenerManager
import com.belletec.sdk.pay.core.unity.listener.FunnySdkUnityListener
import com.belletec.sdk.pay.core.utils.Logger
import com.unity3d.player.UnityPlayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * FunnyPay SDK:对Unity暴露的接口
 */
class FunnySdkPayWrapper4Unity {
    /**
     * Bound to the main looper, so payment results are always handled on the main thread, whatever
     * thread PayManager calls back on.
     */
    private val mHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * RegisterEventMessage:接受UnitySDK对SDK的请求
     * @param funnySdkUnityListener
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun RegisterEventMessage(funnySdkUnityListener: FunnySdkUnityListener) {
        Logger.logInfo("FunnySdkPayWrapper4Unity=>RegisterEventMessage")
        //注册监听
        FunnyPayUnityListenerManager.register(funnySdkUnityListener)
        //初始化服务
        PayGlobalManager.init(UnityPlayer.currentActivity)
    }

    /**
     * InitSdk:初始化SDK
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun InitSdk() {
        //默认开启Debug模式
        Logger.enableDebug(true)
        Logger.logInfo("FunnySdkPayWrapper4Unity=>InitSdk")
        //初始化服务
        PayGlobalManager.init(UnityPlayer.currentActivity)
    }

    /**
     * GetDeviceId:获取设备ID
     * @return String
     */
    fun GetDeviceId(): String {
        val deviceId = DeviceTool.getDeviceId(UnityPlayer.currentActivity)
        Logger.logInfo("FunnySdkPayWrapper4Unity=>GetDeviceId - deviceId: $deviceId")
        return deviceId
    }

    /**
     * GetEnvironmentName:获取环境名称
     * @return String
     */
    fun GetEnvironmentName(): String {
        // Any region value other than 0 or 2, including 1, maps to overseas.
        val environmentName = when (PayGlobalManager.getServerRegion(UnityPlayer.currentActivity)) {
            0 -> "mainland"
            2 -> "russia"
            else -> "overseas"
        }
        Logger.logInfo("FunnySdkPayWrapper4Unity=>GetEnvironmentName - EnvironmentName: $environmentName")
        return environmentName
    }

    /**
     * HasPayment:判断是否有支付方式可用
     * @param code
     * @return Boolean
     */
    fun HasPayment(code: Int): Boolean {
        Logger.logInfo("FunnySdkPayWrapper4Unity=>HasPayment - code: $code")
        val paymentExist = PayManager.isPaymentExist(code)
        Logger.logInfo("FunnySdkPayWrapper4Unity=>HasPayment - paymentExist: $paymentExist")
        return paymentExist
    }

    /**
     * ExecutePayment:支付
     * @param code
     * @param jsonParams
     * @param funnyUnityCallBack
     */
    fun ExecutePayment(
        code: Int, jsonParams: String, funnyUnityCallBack: FunnySdkUnityCallBack
    ) {
        Logger.logInfo("FunnySdkPayWrapper4Unity=>ExecutePayment - code: $code, ExecutePayment: $jsonParams")
        // A null parse result is reported as failure -1, and PayManager is never called.
        val payInfo = JSONTool.fromJson(jsonParams, FunnyPayInfo::class.java)
        //根据code判断支付方式
        if (payInfo == null) {
            funnyUnityCallBack.InvokeFailureHandler(-1, "payInfo is null or empty")
            return
        }
        // The checks depend on the code. Google Pay needs a non-empty orderId, Alipay a non-empty
        // prepayId, and WeChat Pay both a non-empty prepayId and a wechatParam. Any other code
        // reaches PayManager unchecked, and each failed check returns at once with -1.
        val orderId = payInfo.orderId
        if (code == PayCategory.GooglePay.code) {
            if (orderId.isEmpty()) {
                funnyUnityCallBack.InvokeFailureHandler(-1, "orderId is null or empty")
                return
            }
        }
        //alipay
        val prepayId = payInfo.prepayId
        if (code == PayCategory.AliPay.code) {
            if (prepayId.isEmpty()) {
                funnyUnityCallBack.InvokeFailureHandler(-1, "prepayId is null or empty")
                return
            }
        }
        //wechatpay
        if (code == PayCategory.WechatPay.code) {
            if (prepayId.isEmpty()) {
                funnyUnityCallBack.InvokeFailureHandler(-1, "prepayId is null or empty")
                return
            }
            if (payInfo.wechatParam == null) {
                funnyUnityCallBack.InvokeFailureHandler(-1, "wechatParam is null or empty")
                return
            }
        }

        //调用支付SDK
        PayManager.pay(UnityPlayer.currentActivity, code, payInfo) {
            //使用handler转到主线程并回调
            mHandler.post {
                // FAILURE and CANCEL both go to the failure handler with the result's own code and
                // errorMsg, so Unity gets no separate cancel path. SUCCESS forwards msg, and any
                // other status sends nothing to Unity.
                when (it.status) {
                    FunnyPayStatus.FAILURE -> {
                        UnityThreadHandler.invokeFailureHandler(
                            funnyUnityCallBack,
                            it.code, it.errorMsg
                        )
                    }
                    FunnyPayStatus.CANCEL -> {
                        UnityThreadHandler.invokeFailureHandler(
                            funnyUnityCallBack,
                            it.code, it.errorMsg
                        )
                    }
                    FunnyPayStatus.SUCCESS -> {
                        UnityThreadHandler.invokeSuccessHandler(funnyUnityCallBack, it.msg)
                    }
                    else -> {
                        //do nothing
                    }
                }
            }
        }
    }

    /**
     * fetchProductList:获取产品列表
     * @param jsonParams
     * @param funnyUnityCallBack
     */
    fun FetchProductList(
        jsonParams: String, funnyUnityCallBack: FunnySdkUnityCallBack
    ) {
        Logger.logInfo("FunnySdkPayWrapper4Unity=>FetchProductList - productInfo: $jsonParams")
        val productIds: List<String>? = JSONTool.stringToList(jsonParams)
        // A null or empty list fails with -1 before any single id is looked at.
        if (productIds.isNullOrEmpty()) {
            funnyUnityCallBack.InvokeFailureHandler(-1, "sku list is null or empty")
            return
        }
        // One null or blank id rejects the whole request. For example, ["sku_a", " "] fails
        // without fetching sku_a.
        var shouldReturn = false
        for (id in productIds) {
            if (id.isNullOrBlank()) {
                shouldReturn = true
                break
            }
        }
        if (shouldReturn) {
            funnyUnityCallBack.InvokeFailureHandler(-1, "one or more sku is null or empty")
            return
        }
        // The fetch runs in GlobalScope on the IO dispatcher, so this method returns before any
        // result arrives and the job is tied to no caller's lifecycle.
        GlobalScope.launch(Dispatchers.IO) {
            fetchProductDetails(productIds, this@FunnySdkPayWrapper4Unity, funnyUnityCallBack)
        }

    }

    /**
     * FinishOrderStatus:完成订单状态
     * @param purchaseToken
     */
    fun FinishOrderStatus(purchaseToken: String) {
        Logger.logInfo("FunnySdkPayWrapper4Unity=>FinishOrderStatus - purchaseToken: $purchaseToken")
        // The consume result is only logged, and Unity receives no callback for it.
        PayManager.consumeGooglePurchase(purchaseToken) { code, msg ->
            Logger.logInfo("FunnySdkPayWrapper4Unity=>FinishOrderStatus - code: $code, msg: $msg")
        }
    }
}
