package com.velriza.app.utils

import android.view.View
import android.widget.Button
import com.airbnb.lottie.LottieAnimationView
import com.velriza.app.R
import com.velriza.app.custom.TypeWriterTextView
import com.velriza.app.listener.OnDialogInteractionListener

object DialogUtils {
    /**
     * Shows the included dialog box [dialogView]: plays its character, types [message] and wires
     * its buttons. The Cancel button is shown only when [isCancelable] is true. Either button hides
     * the dialog before the listener is told.
     */
    fun showDialogBox(
        dialogView: View,
        message: String,
        isCancelable: Boolean = false,
        listener: OnDialogInteractionListener? = null
    ) {
        val lvCharacter = dialogView.findViewById<LottieAnimationView>(R.id.lvCharacter)!!
        val twTvMessage = dialogView.findViewById<TypeWriterTextView>(R.id.twTvMessage)!!
        val btnPositive = dialogView.findViewById<Button>(R.id.btnPositive)!!
        val btnNegative = dialogView.findViewById<Button>(R.id.btnNegative)!!

        dialogView.visibility = View.VISIBLE
        lvCharacter.playAnimation()

        // Callers cancel the typing in onPause, which leaves the view's cancelled flag set; clear
        // it without an interrupt so the message types again after a resume.
        twTvMessage.cancel(false)
        twTvMessage.animateText(message)

        btnNegative.visibility = if (isCancelable) View.VISIBLE else View.GONE

        btnPositive.setOnClickListener { v ->
            dialogView.visibility = View.GONE
            listener?.onPositiveAction(v)
        }
        btnNegative.setOnClickListener { v ->
            dialogView.visibility = View.GONE
            listener?.onNegativeAction(v)
        }
    }
}
