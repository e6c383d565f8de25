// Stand-in for Alipay's SDK, which no registry serves: answers unpaid (6001, the user cancelled)
// unless a test's own call sets PayTask.pays, then paid (9000).
package com.alipay.sdk.app

import android.app.Activity

class PayTask(private val activity: Activity) {
    fun payV2(orderInfo: String, showLoading: Boolean): Map<String, String> {
        return if (pays) {
            mapOf("resultStatus" to "9000", "result" to "{\"out_trade_no\":\"$orderInfo\"}", "memo" to "")
        } else {
            mapOf("resultStatus" to "6001", "result" to "", "memo" to "user cancelled")
        }
    }

    companion object {
        /** Set by a test's own call only. */
        @Volatile
        var pays = false
    }
}
