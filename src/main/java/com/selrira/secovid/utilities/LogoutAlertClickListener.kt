/*
 * Closes the shared alert, if any, then opens LoginActivity in a new task; the clear flags remove
 * the activities of the old task, so Back cannot return to them.
 */
package com.selrira.secovid.utilities

import android.content.Context
import android.content.Intent
import android.view.View

import com.selrira.secovid.LoginActivity

internal class LogoutAlertClickListener(private val context: Context) : View.OnClickListener {
    override fun onClick(view: View) {
        if (Utility.alertDialog != null) {
            Utility.alertDialog?.dismiss()
        }
        val moveApp = Intent(context, LoginActivity::class.java)
        moveApp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        moveApp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        moveApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(moveApp)
    }
}
