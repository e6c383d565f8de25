/*
 * Kind of outcome a FunnyPayResult reports.
 */
package com.belletec.sdk.pay.core.model

enum class FunnyPayStatus {
    SUCCESS, FAILURE, CANCEL
}
