package com.belletec.sdk.mediapicker.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri

object ImageProcessor {
    private const val THUMBNAIL_SIZE = 256

    /**
     * Makes a small thumbnail of the item, scaled while decoding.
     * @param isImage true for the camera's capture; otherwise the item's MIME type tells an image
     * from a video, of which a frame is taken
     * @return null where none can be made
     */
    fun generateForThumbnail(context: Context, uri: Uri?, isImage: Boolean): Bitmap? {
        if (uri == null) {
            return null
        }
        return try {
            if (!isImage && context.contentResolver.getType(uri)?.startsWith("video/") == true) {
                videoThumbnail(context, uri)
            } else {
                imageThumbnail(context, uri)
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun imageThumbnail(context: Context, uri: Uri): Bitmap? {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
        var sampleSize = 1
        while (options.outWidth / (sampleSize * 2) >= THUMBNAIL_SIZE && options.outHeight / (sampleSize * 2) >= THUMBNAIL_SIZE) {
            sampleSize *= 2
        }
        val decodeOptions = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        return context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, decodeOptions) }
    }

    private fun videoThumbnail(context: Context, uri: Uri): Bitmap? {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, uri)
            return retriever.getScaledFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, THUMBNAIL_SIZE, THUMBNAIL_SIZE)
        } finally {
            retriever.release()
        }
    }
}
