/*
 * Payment parameters from Unity. Every field has a default, so the class also has a no-argument
 * constructor. orderId tags Google purchases, prepayId serves Alipay and WeChat, and only WeChat
 * needs wechatParam.
 */
package com.belletec.sdk.pay.core.model

/**
 * FunnyPayInfo:Unity传入的支付参数
 * @param productId Google Play的商品ID
 * @param wechatParam 服务端下发的微信支付参数
 */
data class FunnyPayInfo(
    val orderId: String = "",
    val prepayId: String = "",
    val productId: String = "",
    val wechatParam: WechatParam? = null
)

data class WechatParam(
    val appId: String = "",
    val partnerId: String = "",
    val packageValue: String = "",
    val nonceStr: String = "",
    val timeStamp: String = "",
    val sign: String = ""
)
