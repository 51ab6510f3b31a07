/*
 * Volley string request for today's completed task count, sending only the auth params that
 * AppUtils builds from the fragment's activity.
 */
package com.velriza.app.ui.fragment

import android.app.ProgressDialog
import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.velriza.app.utils.AppUtils

class TodaysTaskCompletedCountRequest internal constructor(
    private val fragment: HomeLearnFragment,
    private val pb: ProgressDialog?,
    method: Int,
    URL: String?,
    listener: Response.Listener<String?>?,
    errorListener: Response.ErrorListener?
) : StringRequest(method, URL, listener, errorListener) {
    @Throws(AuthFailureError::class)
    protected override fun getParams(): Map<String, String>? {
        // A new map is built each time Volley asks, so the current auth params are read when the
        // body is made.
        val params: MutableMap<String, String> = HashMap<String, String>()
        params.putAll(AppUtils.getAuthParams(fragment.requireActivity()))
        return params
    }

}
