/*
 * Handles the menu's close item. Only when the main menu is showing does it dismiss the menu, then
 * it uses AppData.loggedIn to pick MainActivity or UserListActivity and opens it in a fresh task.
 * Navigation is skipped when the current screen is already the target, or is LoginActivity while
 * logged out.
 */
package com.selrira.secovid.utilities

import android.content.Context
import android.content.Intent
import android.view.View

import com.selrira.secovid.AppData.INSTANCE as AppData
import com.selrira.secovid.LoginActivity
import com.selrira.secovid.MainActivity
import com.selrira.secovid.SecOVIDApplication
import com.selrira.secovid.UserListActivity

internal class MenuCloseClickListener(private val context: Context) : View.OnClickListener {
    override fun onClick(view: View) {
        // Utility.mainMenuDialog must be set here, since the !! throws on null.
        if (Utility.mainMenuDialog?.isShowing!!) {
            // Stores -1, a value distinct from the 0 the cancel listeners store.
            SecOVIDApplication.whichDialog = -1
            Utility.mainMenuDialog?.dismiss()

            if (AppData.loggedIn) {
                // Return to the main screen unless it is already showing
                if (context !is MainActivity) {
                    val moveApp = Intent(context, MainActivity::class.java)
                    moveApp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    moveApp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    moveApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // The PIN_AES preference is decrypted and passed as the PIN extra, along with
                    // GENERATE_OTP set to true.
                    moveApp.putExtra("PIN", AppData.decryptAESString(AppData.getPreference(context, "PIN_AES", "")))
                    moveApp.putExtra("GENERATE_OTP", true)
                    context.startActivity(moveApp)
                }
            } else {
                if (context !is UserListActivity && context !is LoginActivity) {
                    val moveApp = Intent(context, UserListActivity::class.java)
                    moveApp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    moveApp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    moveApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(moveApp)
                }
            }
        }
    }
}
