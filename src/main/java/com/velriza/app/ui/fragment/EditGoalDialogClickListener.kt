/*
 * Closes the held dialog whenever the view it is set on is clicked.
 */
package com.velriza.app.ui.fragment

import android.app.Dialog
import android.view.View

internal class EditGoalDialogClickListener(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }

}
