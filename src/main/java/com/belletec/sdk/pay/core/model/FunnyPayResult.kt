package com.belletec.sdk.pay.core.model

/**
 * FunnyPayResult:一次支付的结果,成功时msg为订单信息,失败或取消时errorMsg为原因
 */
data class FunnyPayResult(
    val status: FunnyPayStatus,
    val code: Int = 0,
    val msg: String = "",
    val errorMsg: String = ""
)
