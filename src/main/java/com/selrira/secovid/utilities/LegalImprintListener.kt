/*
 * Opens the imprint page in a viewing app chosen by the system, in English or German by device
 * language. The main menu dialog is closed first if it is showing, and the shared alert dialog
 * after the page is started.
 */
package com.selrira.secovid.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View

import java.util.Locale

/**
 * This click listener allows to open the legal imprint website
 */
internal class LegalImprintListener(private val context: Context?) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The cast requires an Activity context; while that activity is finishing, the menu dialog
        // is left untouched.
        if (!(context as Activity).isFinishing && Utility.mainMenuDialog != null) {
            if (Utility.mainMenuDialog?.isShowing!!) {
                Utility.mainMenuDialog?.dismiss()
            }
        }

        val imprintURL_en = "https://www.company.example/imprint"
        val imprintURL_de = "https://www.company.example/de/imprint"
        val currentLocale = Locale.getDefault()
        // Locale.getDefault() is read on each click, so a language change applies at once; only
        // "en" maps to English.
        val imprintURL = if (currentLocale.language == "en") {
            imprintURL_en
        } else {
            imprintURL_de
        }
        val impressumIntent = Intent(Intent.ACTION_VIEW, Uri.parse(imprintURL))
        context.startActivity(impressumIntent)
        if (Utility.alertDialog != null) {
            Utility.alertDialog?.dismiss()
        }
    }
}
