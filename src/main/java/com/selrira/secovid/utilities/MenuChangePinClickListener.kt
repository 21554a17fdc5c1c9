/*
 * Closes the main menu when it is showing and the activity is not finishing, then opens ChangePin.
 * The context must be an Activity, because it is cast to one.
 */
package com.selrira.secovid.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View

import com.selrira.secovid.ChangePin

internal class MenuChangePinClickListener(private val context: Context) : View.OnClickListener {
    override fun onClick(view: View) {
        if (!(context as Activity).isFinishing) {
            if (Utility.mainMenuDialog != null && Utility.mainMenuDialog?.isShowing!!) {
                Utility.mainMenuDialog?.dismiss()
            }
        }
        // ChangePin starts even when the activity is finishing; only the menu dismissal is
        // skipped.
        val i = Intent(context, ChangePin::class.java)
        context.startActivity(i)
    }
}
