/*
 * Payment methods; code is what PayManager stores and matches on.
 */
package com.belletec.sdk.pay.core.model

/**
 * PayCategory:支付方式,code由Unity传入
 */
enum class PayCategory(val code: Int) {
    GooglePay(1), AliPay(2), WechatPay(3)
}
