/*
 * Reads ANDROID_ID from secure settings and returns an empty string when the lookup gives null.
 */
package com.belletec.sdk.base.utils

import android.content.Context
import android.provider.Settings

object DeviceTool {
    /**
     * getDeviceId:设备的ANDROID_ID
     */
    fun getDeviceId(context: Context): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    }
}
