/*
 * Two callbacks, each given a View, for a positive and a negative action.
 */
package com.velriza.app.listener

import android.view.View

interface OnDialogInteractionListener {

    fun onPositiveAction(v: View)

    fun onNegativeAction(v: View)
}
