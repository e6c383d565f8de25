package com.belletec.sdk.mediapicker.callback

import android.graphics.Bitmap
import android.net.Uri
import androidx.collection.ArrayMap

/**
 * Implemented by the app: receives the outcome of one pick.
 */
interface IMediaPickResult {
    /** The picked items, keyed by FileProvider Uri, each with its thumbnail where one could be made. */
    fun onResult(results: ArrayMap<Uri, Bitmap?>)

    fun onCancel()

    fun onError(msg: String)
}
