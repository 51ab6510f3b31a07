/*
 * When the course fetch fails, the progress dialog goes to AppUtils.hideProgress and the error's
 * stack trace is printed.
 */
package com.velriza.app.ui.fragment

import android.app.ProgressDialog
import com.android.volley.Response
import com.android.volley.VolleyError
import com.velriza.app.utils.AppUtils

internal class FetchAllCoursesErrorListener(private val pb: ProgressDialog?) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        AppUtils.hideProgress(pb)
        error.printStackTrace()
    }

}
