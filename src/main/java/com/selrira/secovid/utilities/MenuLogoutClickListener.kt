/*
 * Logs out. It closes the main menu when possible, clears the logged-in flag and the stored
 * preferences, then opens UserListActivity if more than one user exists and LoginActivity
 * otherwise. Either screen opens in a new task that replaces the old one.
 */
package com.selrira.secovid.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View

import com.selrira.secovid.AppData.INSTANCE as AppData
import com.selrira.secovid.LoginActivity
import com.selrira.secovid.UserListActivity

internal class MenuLogoutClickListener(private val context: Context) : View.OnClickListener {
    override fun onClick(view: View) {
        // The context must be an Activity, and the menu is dismissed only while that activity is
        // not finishing.
        if (!(context as Activity).isFinishing) {
            if (Utility.mainMenuDialog != null && Utility.mainMenuDialog?.isShowing!!) {
                Utility.mainMenuDialog?.dismiss()
            }
        }

        // State is cleared before navigation, so the next screen already sees loggedIn as false.
        AppData.loggedIn = false
        AppData.clearPreferences(context)

        if (AppData.moreThan1UserExists) {
            val moveApp = Intent(context, UserListActivity::class.java)
            moveApp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            moveApp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            moveApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(moveApp)
        } else {
            val moveApp = Intent(context, LoginActivity::class.java)
            moveApp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            moveApp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            moveApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(moveApp)
        }
    }
}
