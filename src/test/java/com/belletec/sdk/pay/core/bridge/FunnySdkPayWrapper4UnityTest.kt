package com.belletec.sdk.pay.core.bridge

import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import androidx.activity.ComponentActivity
import com.alipay.sdk.app.PayTask
import com.android.billingclient.api.GooglePlayStandIn
import com.belletec.sdk.base.unity.callback.FunnySdkUnityCallBack
import com.belletec.sdk.pay.core.PayGlobalManager
import com.belletec.sdk.pay.core.model.PayCategory
import com.belletec.sdk.pay.core.unity.listener.FunnySdkUnityListener
import com.unity3d.player.UnityPlayer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.CopyOnWriteArrayList

/** Plays Unity's side: sets UnityPlayer.currentActivity, hands in callbacks and calls the wrapper. */
@RunWith(RobolectricTestRunner::class)
class FunnySdkPayWrapper4UnityTest {
    private val wrapper = FunnySdkPayWrapper4Unity()
    /**
     * Thread-safe, because answers may arrive on a background thread while awaitAnswer reads them
     * on the test thread.
     */
    private val answers = CopyOnWriteArrayList<String>()
    private val callback = object : FunnySdkUnityCallBack {
        override fun InvokeSuccessHandler(msg: String) {
            answers.add("success $msg")
        }

        override fun InvokeFailureHandler(code: Int, msg: String) {
            answers.add("failure $code $msg")
        }
    }
    private lateinit var activity: ComponentActivity

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // currentActivity is lateinit in the stub, so any wrapper call before this line would
        // throw.
        UnityPlayer.currentActivity = activity
        setMetaData(1, "wx0123456789")
        // GooglePlayStandIn is a singleton object, so its catalogue and owned purchases outlive
        // each test; 990_000 micros is 0.99 USD.
        GooglePlayStandIn.addProduct("gem_100", "100 gems", "A bag of gems", 990_000, "USD")
        // Both flags are static, so a paid outcome set by one test would otherwise leak into the
        // next.
        GooglePlayStandIn.pays = false
        PayTask.pays = false
    }

    /** What the host app's manifest meta-data would hold. */
    private fun setMetaData(region: Int, wechatAppId: String?) {
        val info = shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName)
        // Replaces the whole bundle, so a null wechatAppId leaves the WeChat key absent rather
        // than keeping an earlier value.
        info.applicationInfo!!.metaData = Bundle().apply {
            putInt(PayGlobalManager.META_SERVER_REGION, region)
            wechatAppId?.let { putString(PayGlobalManager.META_WECHAT_APP_ID, it) }
        }
    }

    /** The one answer, handed over from a background thread or through the main looper. */
    private fun awaitAnswer(): String {
        val deadline = System.currentTimeMillis() + 5000
        while (answers.isEmpty() && System.currentTimeMillis() < deadline) {
            // Runs tasks posted to Robolectric's paused main looper, then sleeps so background
            // threads can finish; the loop gives up after 5000 ms.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // single() fails the test when no answer or more than one came; clearing readies the list
        // for the next call.
        return answers.single().also { answers.clear() }
    }

    private fun pay(category: PayCategory, json: String): String {
        wrapper.ExecutePayment(category.code, json, callback)
        return awaitAnswer()
    }

    private fun logged(text: String) = ShadowLog.getLogsForTag("FunnyPay").any { text in it.msg }

    @Test
    fun initTurnsOnLoggingAndSetsUpWechatOnlyWithItsAppId() {
        setMetaData(1, null)
        wrapper.InitSdk()
        assertTrue(logged("InitSdk"))
        // Without a WeChat app id WeChat Pay stays off; the second InitSdk, after the id is added,
        // turns it on, so meta-data is reread on each InitSdk.
        assertFalse(wrapper.HasPayment(PayCategory.WechatPay.code))
        setMetaData(1, "wx0123456789")
        wrapper.InitSdk()
        assertTrue(wrapper.HasPayment(PayCategory.WechatPay.code))
    }

    @Test
    fun deviceIdIsAndroidId() {
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4")
        assertEquals("a1b2c3d4", wrapper.GetDeviceId())
    }

    @Test
    fun environmentNameFollowsServerRegion() {
        // The region is written before each read: 0, 2 and 7 are expected to give mainland, russia
        // and overseas.
        val names = listOf(0, 2, 7).map { setMetaData(it, null); wrapper.GetEnvironmentName() }
        assertEquals(listOf("mainland", "russia", "overseas"), names)
    }

    @Test
    fun hasPaymentOnlyForSetUpMethods() {
        wrapper.InitSdk()
        assertTrue(PayCategory.values().all { wrapper.HasPayment(it.code) })
        assertFalse(wrapper.HasPayment(99))
    }

    @Test
    fun givenFieldChecksAnswerThroughFailureHandler() {
        // Each entry is ((category, json), message), since a to b to c nests to the left; the
        // malformed "{orderId:" is expected to fail like an empty string.
        val cases = listOf(
            PayCategory.GooglePay to "" to "payInfo is null or empty",
            PayCategory.GooglePay to "{orderId:" to "payInfo is null or empty",
            PayCategory.GooglePay to """{"productId":"gem_100"}""" to "orderId is null or empty",
            PayCategory.AliPay to """{"orderId":"o1"}""" to "prepayId is null or empty",
            PayCategory.WechatPay to """{"wechatParam":{}}""" to "prepayId is null or empty",
            PayCategory.WechatPay to """{"prepayId":"p1"}""" to "wechatParam is null or empty"
        )
        for ((call, message) in cases) {
            wrapper.ExecutePayment(call.first.code, call.second, callback)
            // Read without awaitAnswer, so these checks must answer before ExecutePayment returns;
            // the json doubles as the assertion message naming the case.
            assertEquals(call.second, "failure -1 $message", answers.single().also { answers.clear() })
        }
        wrapper.FetchProductList("[]", callback)
        wrapper.FetchProductList("""["gem_100", " "]""", callback)
        assertEquals(listOf("failure -1 sku list is null or empty", "failure -1 one or more sku is null or empty"), answers)
    }

    @Test
    fun googlePayCancelsUnpaidAndSucceedsPaid() {
        wrapper.InitSdk()
        val json = """{"orderId":"order-1","productId":"gem_100"}"""
        // The stub's USER_CANCELED (1) and its message are expected to pass straight through as
        // the failure.
        assertEquals("failure 1 user cancelled", pay(PayCategory.GooglePay, json))
        GooglePlayStandIn.pays = true
        // The success message is JSON carrying the request's orderId, the productId and the stub's
        // random purchase token.
        val purchase = JSONObject(pay(PayCategory.GooglePay, json).removePrefix("success "))
        assertEquals("order-1", purchase.getString("orderId"))
        assertEquals("gem_100", purchase.getString("productId"))
        assertTrue(purchase.getString("purchaseToken").isNotEmpty())
    }

    @Test
    fun aliPayCancelsUnpaidAndSucceedsPaid() {
        wrapper.InitSdk()
        // Alipay's stub status comes back unchanged: 6001 as the failure code when unpaid, and
        // success when paid (9000).
        assertEquals("failure 6001 user cancelled", pay(PayCategory.AliPay, """{"prepayId":"app_id=1&sign=x"}"""))
        PayTask.pays = true
        assertTrue(pay(PayCategory.AliPay, """{"prepayId":"app_id=1&sign=x"}""").startsWith("success "))
    }

    @Test
    fun wechatPayFailsWithoutWechat() {
        wrapper.InitSdk()
        val json = """{"prepayId":"wx20261217","wechatParam":{"appId":"wx0123456789","partnerId":"1900000109",
            "packageValue":"Sign=WXPay","nonceStr":"n1","timeStamp":"1797552000","sign":"s1"}}"""
        assertTrue(pay(PayCategory.WechatPay, json).startsWith("failure -1 "))
    }

    @Test
    fun productListHasDetailsOfKnownIdsOnly() {
        wrapper.InitSdk()
        // The stub drops ids missing from its catalogue, so no_such_item vanishes instead of
        // failing the fetch.
        wrapper.FetchProductList("""["gem_100", "no_such_item"]""", callback)
        val products = JSONArray(awaitAnswer().removePrefix("success "))
        assertEquals(1, products.length())
        val product = products.getJSONObject(0)
        assertEquals("gem_100", product.getString("productId"))
        assertEquals(990_000L, product.getLong("priceAmountMicros"))
        assertEquals("USD", product.getString("priceCurrencyCode"))
    }

    /**
     * Leaves a paid order-2 purchase in the stub's owned map until it is consumed, and returns its
     * token.
     */
    private fun paidUnfinishedToken(): String {
        wrapper.InitSdk()
        GooglePlayStandIn.pays = true
        val success = pay(PayCategory.GooglePay, """{"orderId":"order-2","productId":"gem_100"}""")
        return JSONObject(success.removePrefix("success ")).getString("purchaseToken")
    }

    @Test
    fun finishOrderConsumesPurchaseOnce() {
        val token = paidUnfinishedToken()
        wrapper.FinishOrderStatus(token)
        // With no callback the outcome is read from the log: code 0 on the first consume, then 8
        // once the token has left the owned map.
        assertTrue(logged("FinishOrderStatus - code: 0"))
        wrapper.FinishOrderStatus(token)
        assertTrue(logged("FinishOrderStatus - code: 8, msg: item not owned"))
    }

    @Test
    fun registeredListenerHearsOfUnfinishedPurchasesUntilFinished() {
        val token = paidUnfinishedToken()
        val events = mutableListOf<String>()
        val listener = object : FunnySdkUnityListener {
            override fun OnEventMessage(msg: String) {
                events.add(msg)
            }
        }
        wrapper.RegisterEventMessage(listener)
        // Registering is expected to report owned purchases at once, with the event naming both
        // token and order id.
        assertTrue(events.any { token in it && "order-2" in it })
        wrapper.FinishOrderStatus(token)
        events.clear()
        // After the consume, re-registering must not report that token again.
        wrapper.RegisterEventMessage(listener)
        assertFalse(events.any { token in it })
    }
}
