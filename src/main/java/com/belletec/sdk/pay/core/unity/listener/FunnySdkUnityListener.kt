/*
 * Called once per event sent through FunnyPayUnityListenerManager.
 */
package com.belletec.sdk.pay.core.unity.listener

/**
 * 由Unity实现并通过RegisterEventMessage注册:接收SDK的事件,如尚未完成的Google Play订单
 */
interface FunnySdkUnityListener {
    fun OnEventMessage(msg: String)
}
