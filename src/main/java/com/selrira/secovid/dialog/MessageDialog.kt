/*
 * Shows a one-button alert that neither the back key nor an outside tap can dismiss, so the user
 * must press the button, whose listener the caller supplies.
 */
package com.selrira.secovid.dialog

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface

class MessageDialog {

    companion object {
        fun showMessageDialog(
            activity: Activity,
            message: String,
            buttonText: String,
            clickListener: DialogInterface.OnClickListener
        ) {
            val dialog = AlertDialog.Builder(activity).create()
            dialog.setMessage(message)
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)

            dialog.setButton(buttonText, clickListener)
            dialog.show()
        }
    }
}
