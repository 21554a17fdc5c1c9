/*
 * Opens the information website in whatever app the system picks for viewing it, choosing the page
 * by the device language. It first closes the main menu dialog if it is showing, and afterwards
 * the shared alert dialog.
 */
package com.selrira.secovid.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View

import java.util.Locale

/**
 * This click listener allows to open the information website
 */
internal class InformationWebsiteListener(private val context: Context?) : View.OnClickListener {

    override fun onClick(v: View?) {
        // The context must be an Activity for this cast; the menu is skipped while that activity
        // is finishing.
        if (!(context as Activity).isFinishing && Utility.mainMenuDialog != null) {
            if (Utility.mainMenuDialog?.isShowing!!) {
                Utility.mainMenuDialog?.dismiss()
            }
        }
        val currentLocale = Locale.getDefault()
        // Only the language code "en" selects the English page; any other, such as "fr", gets the
        // German page.
        val url = if (currentLocale.language == "en") {
            "https://www.company.example"
        } else {
            "https://www.company.example/de"
        }
        val supportIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        context.startActivity(supportIntent)
        if (Utility.alertDialog != null) {
            Utility.alertDialog?.dismiss()
        }
    }
}
