/*
 * Hides the progress dialog through AppUtils.hideProgress when the count request fails, and
 * accepts a null error.
 */
package com.velriza.app.ui.fragment

import android.app.ProgressDialog
import com.android.volley.Response
import com.android.volley.VolleyError
import com.velriza.app.utils.AppUtils

internal class TodaysTaskCompletedCountErrorListener(private val pb: ProgressDialog?) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
        AppUtils.hideProgress(pb)
    }

}
