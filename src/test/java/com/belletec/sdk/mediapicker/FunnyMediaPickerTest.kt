/*
 * Robolectric tests call FunnyMediaPicker as an app would and play the system's side, meaning the
 * pickers, the camera and the permission request, by handing results back to the activity. Each
 * test starts from a fresh activity. pickResult logs "result", "cancel" or "error <msg>" in order
 * in events and keeps the latest result map. Content comes from files in externalCacheDir served
 * under packageName + ".funnyfileprovider". Good results must be keyed under that authority and
 * carry a thumbnail each.
 */
package com.belletec.sdk.mediapicker

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.collection.ArrayMap
import androidx.core.content.FileProvider
import com.belletec.sdk.mediapicker.callback.IMediaPickResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile

/** Plays the app, which hands in the result callback, and the system pickers and camera. */
@RunWith(RobolectricTestRunner::class)
class FunnyMediaPickerTest {
    private lateinit var activity: ComponentActivity
    private val events = mutableListOf<String>()
    /**
     * Replaced on every onResult, so it holds only the latest pick.
     */
    private var results = ArrayMap<Uri, Bitmap?>()
    private val pickResult = object : IMediaPickResult {
        override fun onResult(results: ArrayMap<Uri, Bitmap?>) {
            events.add("result")
            this@FunnyMediaPickerTest.results = results
        }

        override fun onCancel() {
            events.add("cancel")
        }

        override fun onError(msg: String) {
            events.add("error $msg")
        }
    }
    /**
     * Used both to serve test content and to check the keys of each result.
     */
    private val authority get() = activity.packageName + ".funnyfileprovider"

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // FileProvider caches its roots, and each test has new storage dirs
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    /**
     * The latest AlertDialog shown, whether it is the chooser or a permission dialog.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /**
     * Runs the tasks queued on the main looper so that callbacks posted there land before the
     * assertions.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Content the system picker would hand back: a PNG, or a file of the given size. */
    private fun content(name: String, size: Long? = null): Uri {
        val file = File(activity.externalCacheDir, name)
        // Without a size, a 64x48 PNG is written so that a thumbnail can be decoded. With a size,
        // the file is only extended to that length, for example 0 bytes or 10 MiB + 1.
        if (size == null) {
            file.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        } else {
            RandomAccessFile(file, "rw").use { it.setLength(size) }
        }
        return FileProvider.getUriForFile(activity, authority, file)
    }

    private fun pickFromSystem(vararg uris: Uri) {
        val data = Intent()
        // One item comes back as the intent's data; several come back as ClipData built from the
        // first item and then the rest.
        if (uris.size == 1) data.data = uris[0]
        else data.clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        // Answers the latest activity started for result with RESULT_OK, as the picker would.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
        idle()
    }

    private fun assertProviderKeysWithThumbnails(count: Int) {
        // Exactly one result callback, with count entries, each keyed under the test authority and
        // holding a thumbnail.
        assertEquals(listOf("result"), events)
        assertEquals(count, results.size)
        results.forEach { (uri, thumbnail) ->
            assertEquals(authority, uri.authority)
            assertNotNull(thumbnail)
        }
    }

    @Test
    fun chooserShowsCameraAndGalleryAndBackCancelsAndFrees() {
        FunnyMediaPicker.startPickMedia(activity, 1, pickResult)
        val chooser = dialog()
        assertEquals("Choose a source", shadowOf(chooser).title)
        assertEquals(listOf("Camera", "Gallery"), shadowOf(chooser).items.map { it.toString() })
        // Back cancels once. The next pick must show a new dialog rather than reuse the old one,
        // and cancel then closes it.
        chooser.onBackPressed()
        idle()
        assertEquals(listOf("cancel"), events)
        FunnyMediaPicker.startPickMedia(activity, 1, pickResult)
        assertNotSame(chooser, dialog())
        dialog().cancel()
        idle()
    }

    @Test
    fun cameraAsksPermissionThenCapturesToProviderUri() {
        // Declaring CAMERA and a camera feature sends the camera path through the permission
        // request.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName)
            .requestedPermissions = arrayOf(Manifest.permission.CAMERA)
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        fun answerPermission(result: Int) {
            // A camera pick without the chooser shows the reason dialog, and its positive button
            // sends the request. The answer is then dispatched under the permission-request key
            // with the last request code.
            FunnyMediaPicker.startPickMedia(activity, 1, pickResult, enableUi = false, fromCamera = true)
            assertEquals(activity.getString(R.string.funny_media_picker_permission_camera_reason), shadowOf(dialog()).message)
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
            // the system's answer to the permission request
            val answer = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(Manifest.permission.CAMERA))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result))
            shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                shadowOf(activity).lastRequestedPermission.requestCode, Activity.RESULT_OK, answer)
            idle()
        }
        answerPermission(PackageManager.PERMISSION_DENIED)
        // A denial shows its own dialog, and its negative button ends the pick with one cancel.
        assertEquals("Camera permission denied", shadowOf(dialog()).title)
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(listOf("cancel"), events)
        events.clear()

        answerPermission(PackageManager.PERMISSION_GRANTED)
        // Permission requests are queued as started activities too, so the first one with another
        // action is the capture.
        val capture = generateSequence { shadowOf(activity).nextStartedActivityForResult }
            .first { it.intent.action != "android.content.pm.action.REQUEST_PERMISSIONS" }
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        // The camera must write to an output Uri under the test authority.
        val output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals(authority, output.authority)
        // Copies a PNG into that Uri as the camera would.
        activity.contentResolver.openOutputStream(output)!!.use { content("shot.png").let { uri -> activity.contentResolver.openInputStream(uri)!!.copyTo(it) } }
        // The capture result carries no data, and the result is expected to be keyed by the output
        // Uri itself.
        FunnyMediaPicker.onActivityResult(activity, capture.requestCode, Activity.RESULT_OK, null)
        assertProviderKeysWithThumbnails(1)
        assertEquals(output, results.keyAt(0))
    }

    @Test
    fun photoPickerSingleAndMultiple() {
        FunnyMediaPicker.startPickMedia(activity, 1, pickResult)
        // Item 1 is Gallery.
        shadowOf(dialog()).clickOnItem(1)
        pickFromSystem(content("one.png"))
        assertProviderKeysWithThumbnails(1)
        events.clear()

        // With enableUi false no chooser shows, and two items under a limit of 3 both come back.
        FunnyMediaPicker.startPickMedia(activity, 3, pickResult, enableUi = false)
        pickFromSystem(content("two.png"), content("three.png"))
        assertProviderKeysWithThumbnails(2)
    }

    @Test
    fun documentPickerKeepsFirstMaxSelectItems() {
        FunnyMediaPicker.startPickMedia(activity, 2, pickResult, enableUi = false)
        val uris = listOf(content("a.png"), content("b.png"), content("c.png"))
        val data = Intent().apply {
            clipData = ClipData.newRawUri(null, uris[0]).apply { addItem(ClipData.Item(uris[1])); addItem(ClipData.Item(uris[2])) }
        }
        // Three items reach onActivityResult directly under request code 114514; with a limit of
        // 2, two results are expected.
        FunnyMediaPicker.onActivityResult(activity, 114514, Activity.RESULT_OK, data)
        assertProviderKeysWithThumbnails(2)
    }

    @Test
    fun emptyOversizedAndUnreadableItemsAreRefused() {
        val unreadable = content("unreadable.png")
        // Reads from this Uri throw, so copying it fails.
        shadowOf(activity.contentResolver).registerInputStreamSupplier(unreadable) { object : InputStream() { override fun read(): Int = throw IOException("read failed") } }
        FunnyMediaPicker.startPickMedia(activity, 1, pickResult, enableUi = false)
        pickFromSystem(unreadable)
        // A failed copy reports the IOException message and leaves no temp_file_ copy in the cache
        // dir.
        assertEquals(listOf("error Failed to copy content: read failed"), events)
        assertEquals(0, activity.externalCacheDir!!.list()!!.count { it.startsWith("temp_file_") })
        events.clear()

        FunnyMediaPicker.startPickMedia(activity, 1, pickResult, enableUi = false)
        // A 0-byte item is refused with the size error and the too-large toast.
        pickFromSystem(content("empty.bin", 0))
        assertEquals(listOf("error Content size is too large"), events)
        assertEquals(activity.getString(R.string.funny_media_picker_content_too_large_message), ShadowToast.getTextOfLatestToast())
        events.clear()

        FunnyMediaPicker.startPickMedia(activity, 3, pickResult, enableUi = false)
        // In a multiple pick the good PNG survives, while the unreadable item and the
        // 10485761-byte item are dropped with no error event.
        pickFromSystem(content("ok.png"), unreadable, content("big.bin", 10L * 1024 * 1024 + 1))
        assertProviderKeysWithThumbnails(1)
    }
}
