package com.velriza.app.ui.fragment

import android.app.ProgressDialog
import android.widget.Toast
import com.android.volley.Response
import com.android.volley.VolleyError
import com.velriza.app.utils.AppUtils

/**
 * Hides the progress dialog and tells the user that the bookmark was not deleted.
 */
internal class DeleteBookmarkErrorListener(private val pb: ProgressDialog?) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
        AppUtils.hideProgress(pb)
        pb?.let { Toast.makeText(it.context, "Could not delete the bookmark. Please try again.", Toast.LENGTH_SHORT).show() }
    }

}
