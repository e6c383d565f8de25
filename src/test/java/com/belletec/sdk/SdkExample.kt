/*
 * Runs the SDK in one Robolectric test the way its hosts would: Unity's side through
 * FunnySdkPayWrapper4Unity and an app's side through FunnyMediaPicker, printing each answer. Calls
 * that answer asynchronously are awaited on a semaphore, which the Unity callback releases once
 * per answer, while the main looper is drained so that posted work runs.
 */
package com.belletec.sdk

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.collection.ArrayMap
import com.android.billingclient.api.GooglePlayStandIn
import com.belletec.sdk.base.unity.callback.FunnySdkUnityCallBack
import com.belletec.sdk.mediapicker.FunnyMediaPicker
import com.belletec.sdk.mediapicker.callback.IMediaPickResult
import com.belletec.sdk.pay.core.PayGlobalManager
import com.belletec.sdk.pay.core.bridge.FunnySdkPayWrapper4Unity
import com.belletec.sdk.pay.core.model.PayCategory
import com.unity3d.player.UnityPlayer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/** The hosts' part, run by the README's start command: a Unity game and an Android app using the SDK. */
@RunWith(RobolectricTestRunner::class)
class SdkExample {
    /**
     * Starts with no permits; each success or failure answer adds one.
     */
    private val answered = Semaphore(0)
    private val unity = object : FunnySdkUnityCallBack {
        override fun InvokeSuccessHandler(msg: String) = answered.release().also { println("  success: $msg") }
        override fun InvokeFailureHandler(code: Int, msg: String) = answered.release().also { println("  failure $code: $msg") }
    }

    private fun awaitAnswer() {
        // Polls every 10 ms and idles the main looper in between, so callbacks posted to it can
        // run and release.
        while (!answered.tryAcquire(10, TimeUnit.MILLISECONDS)) shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Gives the app meta-data holding only server region 1; without META_WECHAT_APP_ID,
        // PayGlobalManager.init would not enable WechatPay.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).applicationInfo!!.metaData =
            Bundle().apply { putInt(PayGlobalManager.META_SERVER_REGION, 1) }
        UnityPlayer.currentActivity = activity
        // Offers gem_100 at 990000 micros, that is 0.99 USD, so the fetch and the purchase below
        // find a product.
        GooglePlayStandIn.addProduct("gem_100", "100 gems", "A bag of gems", 990_000, "USD")

        val wrapper = FunnySdkPayWrapper4Unity()
        wrapper.InitSdk()
        println("GetDeviceId: " + wrapper.GetDeviceId())
        println("GetEnvironmentName: " + wrapper.GetEnvironmentName())
        PayCategory.values().forEach { println("HasPayment($it): " + wrapper.HasPayment(it.code)) }
        println("FetchProductList:")
        wrapper.FetchProductList("""["gem_100"]""", unity)
        awaitAnswer()
        println("ExecutePayment(GooglePay):")
        // The payment JSON uses FunnyPayInfo's field names.
        wrapper.ExecutePayment(PayCategory.GooglePay.code, """{"orderId":"order-1","productId":"gem_100"}""", unity)
        awaitAnswer()

        // Asks for at most 1 item. The chooser dialog appears, and the back press below cancels
        // the pick, printing "pick cancelled" once the looper is idled.
        FunnyMediaPicker.startPickMedia(activity, 1, object : IMediaPickResult {
            override fun onResult(results: ArrayMap<Uri, Bitmap?>) = println("  picked: ${results.keys}")
            override fun onCancel() = println("  pick cancelled")
            override fun onError(msg: String) = println("  pick failed: $msg")
        })
        val chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        println("startPickMedia: dialog '${chooser.title}' with ${chooser.items.toList()}; back:")
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
