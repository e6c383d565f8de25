/*
 * Turns a content uri into a readable local copy. fileFromContentUri streams the uri's content
 * into a uniquely named file in the external cache, taking the file extension from the resolver's
 * MIME type, and fileUriFromContentUri wraps that copy in a FileProvider uri with read permission.
 * getFileSize reads the length through an asset file descriptor, without copying.
 */
package com.belletec.sdk.mediapicker.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

object FileUtil {
    fun fileUriFromContentUri(context: Context, contentUri: Uri): Uri {
        val file = fileFromContentUri(context, contentUri)
        val packageName = context.packageName
        // The authority is the package name plus a fixed suffix, so it must match a declared
        // FileProvider whose paths cover the external cache dir, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, "$packageName.funnyfileprovider", file)
        context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return uri
    }

    /**
     * Copies the content behind the given uri into a new temporary file in the external cache dir
     * @param context
     * @param contentUri
     * @return the temporary file
     */
    fun fileFromContentUri(context: Context, contentUri: Uri): File {
        val extension = getFileExtension(context, contentUri)
        // An unknown MIME type leaves the name without a suffix, e.g. temp_file_<uuid> instead of
        // temp_file_<uuid>.png.
        val fileName = "temp_file_" + UUID.randomUUID() + if (extension != null) ".$extension" else ""

        val file = File(context.externalCacheDir, fileName)
        file.createNewFile()
        try {
            FileOutputStream(file).use { outputStream ->
                context.contentResolver.openInputStream(contentUri)?.use { inputStream ->
                    // Copy the content stream to the temporary file
                    copy(inputStream, outputStream)
                }
                outputStream.flush()
            }
        } catch (e: Exception) {
            // A failed copy leaves no partial file and reaches the caller.
            file.delete()
            throw e
        }

        return file
    }

    private fun getFileExtension(context: Context, uri: Uri): String? {
        val contentResolver = context.contentResolver
        val mimeType = contentResolver.getType(uri)
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
    }

    private fun copy(source: InputStream, target: OutputStream) {
        val buf = ByteArray(8192)
        var length: Int
        // The loop stops at the first read that returns no bytes, which is -1 at end of stream.
        while (source.read(buf).also { length = it } > 0) {
            target.write(buf, 0, length)
        }
    }

    fun getFileSize(context: Context, uri: Uri): Long {
        val assetFileDescriptor = context.contentResolver.openAssetFileDescriptor(uri, "r")
        // -1 means the resolver gave no descriptor, the same value a descriptor reports for an
        // unknown length.
        return assetFileDescriptor?.use { it.length } ?: -1
    }
}
