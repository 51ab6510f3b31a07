/*
 * Dismisses the dialog on any button press, whatever the which argument holds.
 */
package com.velriza.app.ui.fragment

import android.content.DialogInterface

internal object DeleteBookmarkAlertClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
