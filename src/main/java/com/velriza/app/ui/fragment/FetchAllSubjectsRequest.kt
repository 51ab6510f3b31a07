/*
 * Volley string request for the subjects of one course, sending the auth params plus the course id
 * as form fields.
 */
package com.velriza.app.ui.fragment

import android.app.ProgressDialog
import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.velriza.app.utils.AppUtils

class FetchAllSubjectsRequest internal constructor(
    private val fragment: HomeLearnFragment,
    private val courseId: Int,
    private val pb: ProgressDialog?,
    private val isDemoCourse: Boolean,
    method: Int,
    URL: String?,
    listener: Response.Listener<String?>?,
    errorListener: Response.ErrorListener?
) : StringRequest(method, URL, listener, errorListener) {
    @Throws(AuthFailureError::class)
    protected override fun getParams(): Map<String, String>? {
        val params: MutableMap<String, String> = HashMap<String, String>()
        params.putAll(AppUtils.getAuthParams(fragment.requireActivity()))
        // Written after the auth params, so it replaces any "course_id" they hold; course 7 is
        // sent as "7".
        params["course_id"] = "" + courseId
        return params
    }

}
