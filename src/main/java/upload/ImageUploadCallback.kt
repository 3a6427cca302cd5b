package upload

import android.app.ProgressDialog
import android.util.Log
import com.google.android.material.snackbar.Snackbar
import com.melravan.store.ui.MainActivity
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File

/**
 * Answer of an item image upload: the sent copy of the image is deleted, the progress dialog
 * closes and the result is told.
 */
class ImageUploadCallback(
    private val activity: MainActivity,
    private val kind: Int,
    private val progressDialog: ProgressDialog,
    private val sentFile: File
) : Callback<ResponseBody> {
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        sentFile.delete()
        response.body()?.close()
        progressDialog.dismiss()
        if (response.isSuccessful) {
            tell("Image uploaded")
            // The page shows the new image once it is reloaded.
            activity.webView?.reload()
        } else {
            tell("Image upload failed (${response.code()})")
        }
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        Log.w("ImageUpload", "item image upload failed, kind=$kind", t)
        sentFile.delete()
        progressDialog.dismiss()
        tell("Image upload failed")
    }

    private fun tell(message: String) {
        activity.webView?.let { Snackbar.make(it, message, Snackbar.LENGTH_LONG).show() }
    }
}
