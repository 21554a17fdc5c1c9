package com.selrira.secovid.utilities

import android.widget.Toast

import com.selrira.secovid.R

/**
 * Runnable that shows a toast telling the user that the entered pin was wrong
 */
internal object WrongPinToast : Runnable {
    override fun run() {
        // Utility.context must be non-null when this runs, or !! throws.
        Toast.makeText(Utility.context, Utility.context!!.getString(R.string.error_wrong_pin), Toast.LENGTH_LONG).show()
    }
}
