/*
 * Runs one media pick at a time and hands the result to a caller-supplied IMediaPickResult.
 * startPickMedia stores the callback and then picks a source: an optional camera/gallery dialog,
 * or the fromCamera flag. The camera path may first ask for the CAMERA permission. The gallery
 * path uses the system photo picker, or the document picker when the photo picker is unavailable.
 * Contract callbacks, or onActivityResult (which the host activity must forward), deliver
 * selections to onPickSingleResult or onPickMultiResult. Those methods check size, copy content
 * through FileUtil and attach thumbnails. The fields hold one pick's state between these steps,
 * and the finishing branches reset pickResult to null so a new pick can start.
 */
package com.belletec.sdk.mediapicker

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.collection.ArrayMap
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.belletec.sdk.mediapicker.callback.IMediaPickResult
import com.belletec.sdk.mediapicker.enum_.MediaType
import com.belletec.sdk.mediapicker.ext.startContractForResult
import com.belletec.sdk.mediapicker.util.FileUtil
import com.belletec.sdk.mediapicker.util.ImageProcessor
import java.io.File

/**
 * Holds pick state in singleton fields, so only one pick can be in progress per process; a second
 * startPickMedia call while pickResult is set is ignored.
 */
object FunnyMediaPicker {

    private const val TAG = "FunnyMediaPicker"
    /**
     * Both request codes are compared against the requestCode passed into onActivityResult to tell
     * a camera result from a document-picker result.
     */
    private const val REQUEST_IMAGE_CAPTURE = 1919810
    private const val REQUEST_IMAGE_PICK = 114514
    /**
     * 10 * 1024 * 1024 = 10485760 bytes, the inclusive upper bound used by available4Upload.
     */
    private const val MAXIMUM_FILE_SIZE = 10 * 1024 * 1024
    /**
     * Non-null while a pick is in progress; the cancel, error and result branches call it and then
     * clear it.
     */
    private var pickResult: IMediaPickResult? = null
    /**
     * Copied from the caller only once a source is chosen. A value of 1 selects the single-item
     * paths; a larger value caps how many items are returned.
     */
    private var maxSelect = 1
    internal var mediaType = MediaType.ImageAndVideo
    /**
     * FileProvider content Uri that the camera app writes into; onActivityResult reads it back as
     * the result key.
     */
    private var captureResultPath: Uri? = null

    /**
     * Overload that always requests images and videos together.
     */
    fun startPickMedia(
        context: ComponentActivity?,
        maxSelect: Int,
        pickResult: IMediaPickResult,
        enableUi: Boolean = true,
        fromCamera: Boolean = false
    ) {
        startPickMedia(context, MediaType.ImageAndVideo, maxSelect, pickResult, enableUi, fromCamera)
    }

    fun startPickMedia(
        context: ComponentActivity?,
        mediaType: MediaType,
        maxSelect: Int,
        pickResult: IMediaPickResult,
        enableUi: Boolean = true,
        fromCamera: Boolean = false
    ) {
        // An earlier pick is still in progress, so this request is dropped without calling the new
        // callback.
        if (this.pickResult != null) {
            return
        }

        if (context == null) {
            return
        }

        // The callback is not stored yet, so the caller gets no onCancel or onError here, only the
        // log line.
        if (maxSelect < 1) {
            Log.e(TAG, "maxSelect must be greater than 0")
            return
        }

        // Stored before any UI is shown so the dialog listeners, permission callbacks and later
        // results can reach it.
        this.pickResult = pickResult

        if (enableUi) {
            val categories = mutableListOf<String>()
            categories.add(context.getString(R.string.funny_media_picker_camera))
            categories.add(context.getString(R.string.funny_media_picker_gallery))
            val builder = AlertDialog.Builder(context)
            builder.setTitle(R.string.funny_media_picker_category)
            // The which index follows the order items were added: 0 is camera, 1 is gallery.
            // maxSelect and mediaType are written only here, so a cancelled dialog leaves the
            // previous pick's values in place.
            builder.setItems(categories.toTypedArray()) { dialog, which ->
                this.maxSelect = maxSelect
                this.mediaType = mediaType
                when (which) {
                    0 -> {
                        launchCamera(context)
                    }

                    1 -> {
                        launchGallery(context)
                    }
                }
                dialog.dismiss()
            }
            val dialog = builder.create()
            dialog.show()
            // Back press or an outside touch cancels the dialog and ends the pick. Choosing an
            // item goes through dismiss(), which does not fire this listener.
            dialog.setOnCancelListener {
                this.pickResult?.onCancel()
                this.pickResult = null
            }
        } else {
            this.maxSelect = maxSelect
            this.mediaType = mediaType
            // fromCamera is read only when enableUi is false; with the dialog shown, the user's
            // choice decides.
            if (fromCamera) {
                launchCamera(context)
            } else {
                launchGallery(context)
            }
        }
    }

    private fun launchCamera(context: ComponentActivity) {
        // Check whether camera permission is required
        val requiresCameraPermission = try {
            val packageName = context.packageName
            val packageInfo = context.packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
            val permissions = packageInfo.requestedPermissions
            permissions?.contains(Manifest.permission.CAMERA) == true
        } catch (e: Exception) {
            // A failed package lookup is treated as no permission being needed, so the camera
            // launches directly.
            false
        }

        if (requiresCameraPermission) {
            // Ask for camera permission if it has not been granted
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // A reason dialog is shown before the system request. Its cancel button and cancel
                // listener both end the pick with onCancel.
                AlertDialog.Builder(context)
                    .setMessage(R.string.funny_media_picker_permission_camera_reason)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        // Request camera permission from the user
                        context.startContractForResult(
                            ActivityResultContracts.RequestPermission(),
                            Manifest.permission.CAMERA
                        ) { isGranted ->
                            if (isGranted) {
                                // Permission granted, so the capture intent can be launched.
                                performLaunchCamera(context)
                            } else {
                                // Check whether to show a rationale for permission
                                if (!ActivityCompat.shouldShowRequestPermissionRationale(
                                        context,
                                        Manifest.permission.CAMERA
                                    )) {
                                    // If shouldShowRequestPermissionRationale returns false,
                                    // then either it's the first request or the user has denied with "Don't ask again".
                                    // In the second case, you should guide the user to the app settings
                                    showSettingsDialog(context)
                                } else {
                                    // User denied the permission, but we can ask again
                                    Log.e(TAG, "Camera permission denied")
                                    // A denial that can still be asked again simply ends this
                                    // pick; the user has to start a new one to retry.
                                    this.pickResult?.onCancel()
                                    this.pickResult = null
                                }
                            }
                        }
                    }
                    .setNegativeButton(android.R.string.cancel) { _, _ ->
                        this.pickResult?.onCancel()
                        this.pickResult = null
                    }
                    .setOnCancelListener {
                        this.pickResult?.onCancel()
                        this.pickResult = null
                    }
                    .show()
                // Returns so the camera is launched only from the permission callback, never
                // before the grant.
                return
            }
        }
        performLaunchCamera(context)
    }

    // Shows a dialog that leads the user to the app settings
    private fun showSettingsDialog(context: Activity) {
        // Every button and the cancel path end the pick with onCancel, even after opening
        // settings. A granted permission only takes effect on the next startPickMedia call.
        AlertDialog.Builder(context)
            .setTitle(R.string.funny_media_picker_permission_settings_title)
            .setMessage(R.string.funny_media_picker_permission_settings_message)
            .setPositiveButton(R.string.funny_media_picker_permission_settings_button) { _, _ ->
                try {
                    // Open app settings
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    // The package-scheme Uri aims the details screen at this app rather than at a
                    // settings list.
                    val uri = Uri.fromParts("package", context.packageName, null)
                    intent.data = uri
                    context.startActivity(intent)
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to open settings: ${e.message}")
                }
                this.pickResult?.onCancel()
                this.pickResult = null
            }
            .setNegativeButton(android.R.string.cancel) { _, _ ->
                this.pickResult?.onCancel()
                this.pickResult = null
            }
            .setOnCancelListener {
                this.pickResult?.onCancel()
                this.pickResult = null
            }
            .show()
    }

    /**
     * Builds an ACTION_IMAGE_CAPTURE intent that writes into a new file. The result returns
     * through the host activity's onActivityResult with REQUEST_IMAGE_CAPTURE.
     */
    private fun performLaunchCamera(context: Activity) {
        // Check whether the device has a camera
        if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            try {
                // Create an intent to capture an image
                val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                // App-specific external pictures directory; it can be null when shared storage is
                // unavailable, which ends the pick with onError.
                val outDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                if (outDir == null) {
                    Log.e(TAG, "outDir is null")
                    this.pickResult?.onError("outDir is null")
                    this.pickResult = null
                    return
                }
                if (!outDir.exists()) {
                    outDir.mkdirs()
                }
                // A millisecond timestamp makes each capture file name distinct.
                val file = File(outDir, "IMG_${System.currentTimeMillis()}.png")
                // The authority must match a FileProvider declared for this package whose paths
                // cover outDir. Otherwise getUriForFile throws, and the catch below reports
                // onError.
                captureResultPath = FileProvider.getUriForFile(context, context.packageName + ".funnyfileprovider", file)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, captureResultPath)
                takePictureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1)
                // The result is delivered only if the host activity forwards its onActivityResult
                // call to this object.
                context.startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
            } catch (e: Exception) {
                Log.e(TAG, "Camera is not available: ${e.message}")
                this.pickResult?.onError("Camera is not available: ${e.message}")
                this.pickResult = null
            }
        } else {
            Log.e(TAG, "Camera is not available, device do not support camera")
            this.pickResult?.onError("Camera is not available, device do not support camera")
            this.pickResult = null
        }
    }

    /**
     * Must be called from the host activity's onActivityResult. Request codes other than the two
     * defined here are ignored, and the pick state is left untouched.
     */
    fun onActivityResult(context: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_IMAGE_CAPTURE -> {
                if (resultCode == Activity.RESULT_OK) {
                    val results = ArrayMap<Uri, Bitmap?>()
                    // The camera result is keyed by the FileProvider Uri itself. Unlike gallery
                    // items, it is not size checked and not copied through FileUtil.
                    results[captureResultPath] = ImageProcessor.generateForThumbnail(context, captureResultPath, true)
                    this.pickResult?.onResult(results)
                } else {
                    this.pickResult?.onCancel()
                }
                this.pickResult = null
            }

            REQUEST_IMAGE_PICK -> {
                if (resultCode == Activity.RESULT_OK) {
                    // The document picker returns one selection in data and several in clipData.
                    val selectedImage = data?.data
                    if (selectedImage != null) {
                        onPickSingleResult(context, selectedImage)
                    } else {
                        val clipData = data?.clipData
                        if (clipData != null) {
                            val selectedUris = mutableListOf<Uri>()
                            // Multiple selection has no built-in cap, so extra items are dropped.
                            // For example, with maxSelect 3 and five items picked, only indices 0
                            // to 2 are kept.
                            for (i in 0 until maxSelect) {
                                if (i < clipData.itemCount) {
                                    selectedUris.add(clipData.getItemAt(i).uri)
                                } else {
                                    break
                                }
                            }
                            onPickMultiResult(context, selectedUris)
                        }
                    }
                } else {
                    this.pickResult?.onCancel()
                    this.pickResult = null
                }
            }
        }
    }

    /**
     * Uses the system photo picker when the device offers it, otherwise the ACTION_OPEN_DOCUMENT
     * fallback, whose result arrives via onActivityResult.
     */
    private fun launchGallery(context: ComponentActivity) {
        if (ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable()) {
            launchPhotoPicker(context)
        } else {
            launchDocumentPicker(context)
        }
    }

    private fun launchPhotoPicker(context: ComponentActivity) {
        // The ImageAndVideo case falls into else, so any other value also requests both kinds.
        val type = when (this.mediaType) {
            MediaType.ImageOnly -> {
                ActivityResultContracts.PickVisualMedia.ImageOnly
            }

            MediaType.VideoOnly -> {
                ActivityResultContracts.PickVisualMedia.VideoOnly
            }

            else -> {
                ActivityResultContracts.PickVisualMedia.ImageAndVideo
            }
        }
        // PickMultipleVisualMedia requires a limit above 1, so a maxSelect of 1 uses the
        // single-item contract instead.
        when (maxSelect) {
            1 -> {
                // The uri is null when the user backs out of the picker; onPickSingleResult turns
                // that into onCancel.
                context.startContractForResult(
                    ActivityResultContracts.PickVisualMedia(),
                    PickVisualMediaRequest(type)
                ) { uri ->
                    onPickSingleResult(context, uri)
                }
            }

            else -> {
                if (maxSelect > 1) {
                    // An empty list from this contract means nothing was picked, and
                    // onPickMultiResult reports it as onCancel.
                    context.startContractForResult(
                        ActivityResultContracts.PickMultipleVisualMedia(maxSelect),
                        PickVisualMediaRequest(type)
                    ) { uris ->
                        onPickMultiResult(context, uris)
                    }
                } else {
                    Log.e(TAG, "Invalid maxSelect")
                    this.pickResult?.onError("Invalid maxSelect")
                    this.pickResult = null
                }
            }
        }
    }

    /**
     * Filters by MIME type to match mediaType and allows multiple selection only when maxSelect is
     * above 1.
     */
    private fun launchDocumentPicker(context: ComponentActivity) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        when (this.mediaType) {
            MediaType.ImageOnly -> {
                intent.type = "image/*"
            }

            MediaType.VideoOnly -> {
                intent.type = "video/*"
            }

            MediaType.ImageAndVideo -> {
                // The wildcard type, narrowed by EXTRA_MIME_TYPES, lets the picker show both
                // images and videos at once.
                intent.type = "*/*"
                val mimeTypes = arrayOf("image/*", "video/*")
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
            }
        }
        if (maxSelect == 1) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
        } else {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }
        context.startActivityForResult(intent, REQUEST_IMAGE_PICK)
    }

    /**
     * A null Uri counts as a cancel. Otherwise the item must pass the size check, and the result
     * maps the copied file Uri to a thumbnail made from the original content Uri.
     */
    private fun onPickSingleResult(context: Activity, selectedImage: Uri?) {
        if (selectedImage != null) {
            if (available4Upload(context, selectedImage)) {
                val results = ArrayMap<Uri, Bitmap?>()

                val path = try {
                    // A failed copy ends the whole pick with onError, since there is no other item
                    // to fall back on.
                    FileUtil.fileUriFromContentUri(context, selectedImage)
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to copy content", e)
                    this.pickResult?.onError("Failed to copy content: ${e.message}")
                    this.pickResult = null
                    return
                }
                results[path] = ImageProcessor.generateForThumbnail(context, selectedImage, false)
                this.pickResult?.onResult(results)
            } else {
                Log.e(TAG, "Content size is too large")
                this.pickResult?.onError("Content size is too large")
                this.pickResult = null
                Toast
                    .makeText(
                        context,
                        R.string.funny_media_picker_content_too_large_message,
                        Toast.LENGTH_SHORT
                    )
                    .show()
                // Returns early because pickResult was already cleared above.
                return
            }
        } else {
            this.pickResult?.onCancel()
        }
        this.pickResult = null
    }

    /**
     * Partial success is allowed: oversized items and items that fail to copy are skipped, and
     * onResult fires if at least one item survives. onError is sent only when none survive.
     */
    private fun onPickMultiResult(context: Activity, selectedUris: List<Uri>) {
        if (selectedUris.isNotEmpty()) {
            val results = ArrayMap<Uri, Bitmap?>()
            var hasError = false
            for (uri in selectedUris) {
                if (available4Upload(context, uri)) {
                    try {
                        results[FileUtil.fileUriFromContentUri(context, uri)] = ImageProcessor.generateForThumbnail(context, uri, false)
                    } catch (e: Exception) {
                        // An item that can't be copied is dropped like an oversized one.
                        Log.e(TAG, "Failed to copy content", e)
                    }
                } else {
                    Log.e(TAG, "Content size is too large")
                    hasError = true
                }
            }
            // One toast is shown for the whole batch, no matter how many items were too large.
            if (hasError) {
                Toast
                    .makeText(
                        context,
                        R.string.funny_media_picker_content_too_large_message,
                        Toast.LENGTH_SHORT
                    )
                    .show()
            }
            if (results.isNotEmpty()) {
                this.pickResult?.onResult(results)
            } else {
                // If the batch had one oversized item and one failed copy, results is empty and
                // hasError is true, so the size message is the one reported.
                this.pickResult?.onError(if (hasError) "Content size is too large" else "Failed to copy content")
            }
        } else {
            this.pickResult?.onCancel()
        }
        this.pickResult = null
    }

    /**
     * The size must be between 1 and 10485760 bytes inclusive. A size of 0 fails, as does
     * 10485761, while exactly 10485760 passes.
     */
    private fun available4Upload(context: Context, uri: Uri): Boolean {
        val size = FileUtil.getFileSize(context, uri)
        Log.i(TAG, "Content size is $size")
        return size in 1L..MAXIMUM_FILE_SIZE.toLong()
    }
}
