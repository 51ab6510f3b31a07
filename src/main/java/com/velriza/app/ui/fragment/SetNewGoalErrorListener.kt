/*
 * If setting a goal fails, passes the progress dialog to AppUtils.hideProgress and prints the
 * stack trace of the error.
 */
package com.velriza.app.ui.fragment

import android.app.ProgressDialog
import com.android.volley.Response
import com.android.volley.VolleyError
import com.velriza.app.utils.AppUtils

internal class SetNewGoalErrorListener(private val pb: ProgressDialog?) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        AppUtils.hideProgress(pb)
        error.printStackTrace()
    }

}
