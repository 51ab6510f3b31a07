/*
 * Volley string request for the courses of one board, sending the auth params plus a board_id read
 * from shared preferences.
 */
package com.velriza.app.ui.fragment

import android.app.ProgressDialog
import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.velriza.app.utils.AppUtils
import com.velriza.app.utils.SharedPrefUtils

class FetchAllCoursesRequest internal constructor(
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
        // The preference is read each time the params are built, not when the request is made. A
        // stored 3 is sent as "3", and if getInstance returns null the sent text is "null".
        params["board_id"] = "" + SharedPrefUtils.getInstance(fragment.requireActivity())
            ?.getIntegerFromPreference("LOGIN_USER_LAST_BOARD_ID", 0)
        return params
    }

}
