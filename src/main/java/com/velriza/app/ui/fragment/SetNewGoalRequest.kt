/*
 * Volley string request that sets a new goal, posting the auth params plus the goal value under
 * "new_goal".
 */
package com.velriza.app.ui.fragment

import android.app.ProgressDialog
import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.velriza.app.utils.AppUtils

class SetNewGoalRequest internal constructor(
    private val fragment: HomeLearnFragment,
    private val newGoal: Int,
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
        // Set after the auth params, so it wins over any "new_goal" key they hold; a goal of 10 is
        // sent as "10".
        params["new_goal"] = "" + newGoal
        return params
    }

}
