/*
 * Logs to Logcat under the tag FunnyPay only after enableDebug(true); otherwise messages are
 * dropped.
 */
package com.belletec.sdk.pay.core.utils

import android.util.Log

object Logger {
    private const val TAG = "FunnyPay"
    private var debug = false

    fun enableDebug(enable: Boolean) {
        debug = enable
    }

    fun logInfo(msg: String) {
        if (debug) {
            Log.i(TAG, msg)
        }
    }
}
