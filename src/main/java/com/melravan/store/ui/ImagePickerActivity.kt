/*
 * Runs one pick-and-return round: onCreate launches the camera or the chooser with request code 1,
 * and onActivityResult turns the answer into a re-encoded cache file and finishes. cameraUri is
 * saved across recreation, so a restored activity starts no second request and waits for the
 * pending result. A failed launch, a non-OK result or no URI all end in RESULT_CANCELED.
 */
package com.melravan.store.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException

/**
 * Picks an item image from the camera (option 0) or the gallery (option 1), saves it as a JPEG of
 * the asked compression quality and returns it as "path" together with the "ITEM_ID".
 */
class ImagePickerActivity : AppCompatActivity() {
    private var cameraUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            cameraUri = savedInstanceState.getParcelable("camera_uri")
            return
        }
        // A missing option extra defaults to 1 and opens the gallery. The camera writes into a new
        // empty temp file under cache/camera, shared through the FileProvider with read and write
        // grants.
        val request = if (intent.getIntExtra("image_picker_option", 1) == 0) {
            val cameraDir = File(cacheDir, "camera").apply { mkdirs() }
            cameraUri = FileProvider.getUriForFile(this, "com.melravan.store.provider", File.createTempFile("item_", ".jpg", cameraDir))
            Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        } else {
            Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
        }
        try {
            startActivityForResult(request, 1)
        } catch (e: Throwable) {
            Log.w("ImagePickerActivity", "No app to pick an image", e)
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("camera_uri", cameraUri)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // cameraUri is set only on the camera path, and then it is used instead of any URI in the
        // returned data.
        val picked = if (cameraUri != null) cameraUri else data?.data
        if (resultCode != RESULT_OK || picked == null) {
            setResult(RESULT_CANCELED)
        } else {
            setResult(
                RESULT_OK,
                Intent().putExtra("ITEM_ID", intent.getStringExtra("item_id")).putExtra("path", compress(picked))
            )
        }
        finish()
    }

    /** The picked image re-encoded at compression_quality; the original when it can't be decoded. */
    private fun compress(source: Uri): Uri = try {
        val bitmap = contentResolver.openInputStream(source)?.use { BitmapFactory.decodeStream(it) }
        if (bitmap == null) {
            source
        } else {
            val file = File(cacheDir, "item_image_${System.currentTimeMillis()}.jpg")
            // Quality falls back to 80 when the extra is missing. The new file is named by the
            // current time, and a file URI to it is returned.
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, intent.getIntExtra("compression_quality", 80), it) }
            Uri.fromFile(file)
        }
    } catch (e: IOException) {
        source
    }
}
