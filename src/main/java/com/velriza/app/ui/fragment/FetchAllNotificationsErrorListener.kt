/*
 * A failed notifications fetch passes the progress dialog to AppUtils.hideProgress and prints the
 * error's stack trace.
 */
package com.velriza.app.ui.fragment

import android.app.ProgressDialog
import com.android.volley.Response
import com.android.volley.VolleyError
import com.velriza.app.utils.AppUtils

internal class FetchAllNotificationsErrorListener(private val pb: ProgressDialog?) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        AppUtils.hideProgress(pb)
        error.printStackTrace()
    }

}
