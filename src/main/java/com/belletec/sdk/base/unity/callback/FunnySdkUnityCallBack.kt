/*
 * Two result channels: a message on success, a code and message on failure.
 */
package com.belletec.sdk.base.unity.callback

/**
 * 由Unity实现并传入:接收一次调用的结果
 */
interface FunnySdkUnityCallBack {
    fun InvokeSuccessHandler(msg: String)

    fun InvokeFailureHandler(code: Int, msg: String)
}
