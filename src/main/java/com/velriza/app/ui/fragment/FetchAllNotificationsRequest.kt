/*
 * Volley string request for all notifications, posting the auth params from AppUtils as its only
 * form fields.
 */
package com.velriza.app.ui.fragment

import android.app.ProgressDialog
import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.velriza.app.utils.AppUtils

class FetchAllNotificationsRequest internal constructor(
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
        params.putAll(AppUtils.getAuthParams(fragment.requireActivity()))
        return params
    }

}
