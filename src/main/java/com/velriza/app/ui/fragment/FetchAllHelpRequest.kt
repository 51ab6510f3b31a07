/*
 * Volley string request for the help entries, sending only the auth params that AppUtils derives
 * from the fragment's activity.
 */
package com.velriza.app.ui.fragment

import android.app.ProgressDialog
import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.velriza.app.utils.AppUtils

class FetchAllHelpRequest internal constructor(
    private val fragment: HomeLearnFragment,
    private val pb: ProgressDialog?,
    method: Int,
    URL: String?,
    listener: Response.Listener<String?>?,
    errorListener: Response.ErrorListener?
) : StringRequest(method, URL, listener, errorListener) {
    @Throws(AuthFailureError::class)
    protected override fun getParams(): Map<String, String>? {
        val params: MutableMap<String, String> = HashMap<String, String>()
        // requireActivity throws when the fragment is detached, so the request fails while its
        // body is being built.
        params.putAll(AppUtils.getAuthParams(fragment.requireActivity()))
        return params
    }

}
