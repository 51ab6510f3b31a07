/*
 * Volley string request for one board item, sending the auth params plus the board id under the
 * key "id".
 */
package com.velriza.app.ui.fragment

import android.app.ProgressDialog
import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.velriza.app.utils.AppUtils

class FetchBoardItemRequest internal constructor(
    private val fragment: HomeLearnFragment,
    private val boardId: Int,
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
        // Set after putAll, so it replaces any "id" in the auth params; board 5 becomes "5".
        params["id"] = "" + boardId
        return params
    }

}
