/*
 * Opens the privacy policy page through a system-chosen viewing app, in English for an English
 * device language and German otherwise. The main menu dialog closes first when it is showing, and
 * the shared alert dialog closes last.
 */
package com.selrira.secovid.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View

import java.util.Locale

/**
 * This click listener allows to open the legal privacy website
 */
internal class LegalPrivacyListener(private val context: Context?) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Context must be an Activity here; a finishing activity leaves the menu dialog as it is.
        if (!(context as Activity).isFinishing && Utility.mainMenuDialog != null) {
            if (Utility.mainMenuDialog?.isShowing!!) {
                Utility.mainMenuDialog?.dismiss()
            }
        }

        val privacyURL_en = "https://www.company.example/privacy-policy"
        val privacyURL_de = "https://www.company.example/de/privacy-policy"
        val currentLocale = Locale.getDefault()
        // A device set to "de" or "fr" alike gets the German page; only "en" gets the English one.
        val privacyURL = if (currentLocale.language == "en") {
            privacyURL_en
        } else {
            privacyURL_de
        }
        val privacyIntent = Intent(Intent.ACTION_VIEW, Uri.parse(privacyURL))
        context.startActivity(privacyIntent)
        if (Utility.alertDialog != null) {
            Utility.alertDialog?.dismiss()
        }
    }
}
