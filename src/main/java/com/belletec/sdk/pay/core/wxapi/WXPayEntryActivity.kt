/*
 * Receives WeChat's callback intent, lets PayManager.wxApi parse it, and forwards the response
 * code, message and any PayResp prepayId to PayManager.onWechatResp before closing. Intents that
 * cannot be handled, including any that arrive while wxApi is null, close it at once.
 */
package com.belletec.sdk.pay.core.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.belletec.sdk.pay.core.PayManager
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * 微信支付结果页:宿主App的<applicationId>.wxapi.WXPayEntryActivity(manifest中的activity-alias)指向这里
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the intent being handled.
        setIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent) {
        if (PayManager.wxApi?.handleIntent(intent, this) != true) {
            finish()
        }
    }

    override fun onReq(req: BaseReq) {
    }

    override fun onResp(resp: BaseResp) {
        PayManager.onWechatResp(resp.errCode, resp.errStr, (resp as? PayResp)?.prepayId)
        finish()
    }
}
