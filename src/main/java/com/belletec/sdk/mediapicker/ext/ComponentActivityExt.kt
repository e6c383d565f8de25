package com.belletec.sdk.mediapicker.ext

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import java.util.UUID

/**
 * Launches a contract at any point of the activity's life: it registers under a fresh key with the
 * activity's ActivityResultRegistry and unregisters once the result has come.
 */
fun <I, O> ComponentActivity.startContractForResult(
    contract: ActivityResultContract<I, O>,
    input: I,
    callback: ActivityResultCallback<O>
) {
    var launcher: ActivityResultLauncher<I>? = null
    launcher = activityResultRegistry.register("FunnyMediaPicker_" + UUID.randomUUID(), contract) { result ->
        launcher?.unregister()
        callback.onActivityResult(result)
    }
    launcher.launch(input)
}
