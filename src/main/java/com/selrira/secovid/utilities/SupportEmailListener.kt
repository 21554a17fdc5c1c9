/*
 * Opens the user's mail app on a new message to the support address with a fixed subject, after
 * closing the main menu dialog if it is showing. If no installed app handles the intent, a long
 * toast says so instead.
 */
package com.selrira.secovid.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Toast

import com.selrira.secovid.R

/**
 * This click listener allows to send an email to the support address
 */
internal class SupportEmailListener(private val context: Context?) : View.OnClickListener {

    override fun onClick(v: View?) {
        if (!(context as Activity).isFinishing && Utility.mainMenuDialog != null) {
            if (Utility.mainMenuDialog?.isShowing!!) {
                Utility.mainMenuDialog?.dismiss()
            }
        }
        val emailIntent = Intent(Intent.ACTION_SENDTO)
        emailIntent.data = Uri.parse("mailto:support@company.example")
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "SecOVID App support")
        // A null result means no app handles mailto links; starting the intent then would throw,
        // so the toast is shown instead.
        if (emailIntent.resolveActivity(context.packageManager) != null) {
            context.startActivity(emailIntent)
        } else {
            Toast.makeText(context, context.getString(R.string.no_email_app), Toast.LENGTH_LONG).show()
        }
    }
}
