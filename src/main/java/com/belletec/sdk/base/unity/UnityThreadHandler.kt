/*
 * Hands a success message, or a failure code and message, straight to the Unity callback on
 * whichever thread calls it.
 */
package com.belletec.sdk.base.unity

import com.belletec.sdk.base.unity.callback.FunnySdkUnityCallBack

/**
 * UnityThreadHandler:把结果交给Unity的回调
 */
object UnityThreadHandler {
    fun invokeSuccessHandler(callback: FunnySdkUnityCallBack, msg: String) {
        callback.InvokeSuccessHandler(msg)
    }

    fun invokeFailureHandler(callback: FunnySdkUnityCallBack, code: Int, msg: String) {
        callback.InvokeFailureHandler(code, msg)
    }
}
