/*
 * Reads the host app's manifest meta-data and starts PayManager with the WeChat AppID found there.
 * The server region is only read and logged here. Both public methods throw NameNotFoundException
 * if the package's ApplicationInfo cannot be found.
 */
package com.belletec.sdk.pay.core

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import com.belletec.sdk.pay.core.utils.Logger

/**
 * PayGlobalManager:从宿主App的manifest meta-data读取配置并初始化支付方式
 */
object PayGlobalManager {
    /** 服务器区域:0 国内, 1 海外, 2 俄罗斯 */
    const val META_SERVER_REGION = "funny_pay_server_region"

    /** 微信开放平台的AppID,没有时不开启微信支付 */
    const val META_WECHAT_APP_ID = "funny_pay_wechat_app_id"

    @Throws(PackageManager.NameNotFoundException::class)
    fun init(activity: Activity) {
        val metaData = getMetaData(activity)
        val wechatAppId = metaData?.getString(META_WECHAT_APP_ID)
        Logger.logInfo("PayGlobalManager=>init - serverRegion: ${getServerRegion(activity)}, wechatAppId: $wechatAppId")
        PayManager.init(activity, wechatAppId)
    }

    @Throws(PackageManager.NameNotFoundException::class)
    fun getServerRegion(activity: Activity): Int {
        // The region is 1 when the app has no meta-data or the key is missing.
        return getMetaData(activity)?.getInt(META_SERVER_REGION, 1) ?: 1
    }

    private fun getMetaData(activity: Activity): Bundle? {
        return activity.packageManager
            .getApplicationInfo(activity.packageName, PackageManager.GET_META_DATA).metaData
    }
}
