/*
 * If fetching help fails, hides the progress dialog through AppUtils.hideProgress and prints the
 * stack trace of the error.
 */
package com.velriza.app.ui.fragment

import android.app.ProgressDialog
import com.android.volley.Response
import com.android.volley.VolleyError
import com.velriza.app.utils.AppUtils

internal class FetchAllHelpErrorListener(private val pb: ProgressDialog?) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        AppUtils.hideProgress(pb)
        error.printStackTrace()
    }

}
