/*
 * Companion-object helpers that build the drawer menu and its modal dialogs, rebuild them after a
 * configuration change, and read and flip a user's biometric flag in the Room database. All
 * functions share static state: the last context, the menu dialog, a single alertDialog slot, the
 * touch switch view, the entered pin and the onlyCall flag. Each show function records a numeric
 * code in SecOVIDApplication.whichDialog, which onConfigurationChanged uses to dismiss and reopen
 * the matching dialog. showMenu starts a "getUser" DatabaseOperations with mDatabaseObject. Its
 * callbacks look the user up by the decrypted activation code, then either reflect useBiometric on
 * the switch or, when onlyCall is set, check the PIN, create the soft token and toggle the flag.
 */
package com.selrira.secovid.utilities

import android.app.Activity
import android.app.ActivityManager
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.google.gson.Gson
import com.selrira.secovid.Activation
import com.selrira.secovid.AppData.INSTANCE as AppData
import com.selrira.secovid.LoginActivity
import com.selrira.secovid.R
import com.selrira.secovid.SecOVIDApplication
import com.selrira.secovid.SecOVIDsoftToken
import com.selrira.secovid.interfaces.DatabaseInterface
import com.selrira.secovid.room.DatabaseClient
import com.selrira.secovid.room.DatabaseOperations
import com.selrira.secovid.room.UserEntity

/**
 * Holds no instance state; every member lives in the companion object, so callers reach it as
 * Utility.member.
 */
class Utility {

    /**
     * These fields are plain mutable statics shared by all callers; each public show function
     * overwrites context, so callbacks that run later use whichever context was passed last.
     */
    companion object {
        /**
         * Menu built by the latest showMenu call; onConfigurationChanged rebuilds it only when it
         * is still showing.
         */
        var mainMenuDialog: Dialog? = null
        /**
         * The single slot for the current modal dialog; every show function dismisses the previous
         * one before storing its own, so only one of these dialogs is kept at a time.
         */
        var alertDialog: AlertDialog? = null
        /**
         * Switch from the most recent menu; its selected state mirrors useBiometric (unselected
         * only for "0"), and the else branch of onConfigurationChanged clicks it.
         */
        var iv_touch_switch: ImageView? = null
        /**
         * Cast to Activity inside the database callbacks and the wrong-PIN runnable, so it must be
         * an Activity whenever those run.
         */
        var context: Context? = null
        /**
         * Compared with the stored PIN only when onlyCall is true; while it is empty, the PIN
         * check and biometric toggle are skipped.
         */
        var pin = ""
        /**
         * Selects the mode of the getUser callbacks: false reflects the stored flag on the switch,
         * true verifies pin and toggles the flag; showMenu resets it to false.
         */
        var onlyCall = false
        /**
         * Row shown only for a logged-in user when more than one user exists, together with
         * viewline02.
         */
        var ll_delete_user: LinearLayout? = null
        var viewline02: View? = null
        /**
         * Rebuilds whatever was visible when the configuration changed, first the menu and then
         * the alert named by whichDialog. Example: rotating while the legal dialog is open leaves
         * whichDialog at 3, so the old dialog is dismissed and showAlert_Legal builds a new one on
         * the new context.
         */
        fun onConfigurationChanged(
            context: Context,
            newConfig: Configuration,
            isLogin: Boolean
        ) {
            // Must be set before the when block because openFactoryResetDialog (code 6) takes no
            // context and reads this field.
            this.context = context
            if (mainMenuDialog != null && mainMenuDialog!!.isShowing) {

                mainMenuDialog?.dismiss()
                // The menu is rebuilt before the alert is handled, so a reopened alert appears
                // above it; passing null means the new switch listener gets no database interface.
                Utility.showMenu(context, isLogin, null)
            }
            if (alertDialog != null && alertDialog!!.isShowing) {
                // Code of the dialog being replaced, read before it is dismissed.
                val which = SecOVIDApplication.whichDialog
                alertDialog?.dismiss()
                // Reopen the dialog that was visible before the configuration change
                when (which) {
                    -1 -> {
                        // Code -1 closes the menu that was just rebuilt, so nothing stays open.
                        if (mainMenuDialog != null) {
                            mainMenuDialog?.dismiss()
                        }
                    }
                    // Code 0 only drops the alert without reopening anything.
                    0 -> {
                    }
                    1 -> Utility.showAlert_Information(context)
                    2 -> Utility.showAlert_ContactSupportDesk(
                        context
                    )
                    3 -> Utility.showAlert_Legal(context)
                    6 -> Utility.openFactoryResetDialog()
                    // Code 4 (logout confirmation) does not reopen the question; it goes straight
                    // to LoginActivity.
                    4 -> {
                        val logoutIntent =
                            Intent(context, LoginActivity::class.java)
                        // CLEAR_TASK combined with NEW_TASK starts LoginActivity in a fresh task
                        // and removes the existing back stack.
                        logoutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        logoutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        logoutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(logoutIntent)
                    }
                    else -> {
                        // Covers code 5 (the PIN dialog) and any other code by triggering the
                        // switch's click listener again.
                        iv_touch_switch?.performClick()
                    }
                }
            }
        }

        /**
         * Builds the full-screen drawer menu, shows rows for the login state, attaches a listener
         * per row, starts the switch-state lookup, then shows and returns the dialog. It is stored
         * in mainMenuDialog before it is shown, which lets onConfigurationChanged find it.
         */
        fun showMenu(context: Context, isLogin: Boolean, databaseInterface: DatabaseInterface?): Dialog {

            this.context = context
            val menuDialog = Dialog(context, android.R.style.Theme_Translucent_NoTitleBar)
            this.mainMenuDialog = menuDialog
            // requestWindowFeature has to come before setContentView, or Android throws when the
            // feature is requested.
            menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            menuDialog.setContentView(R.layout.drawer_menu)


            val iv_back: ImageView = menuDialog.findViewById(R.id.iv_back)
            val viewline1: View = menuDialog.findViewById(R.id.viewline1)
            val viewline2: View = menuDialog.findViewById(R.id.viewline2)
            val viewline4: View = menuDialog.findViewById(R.id.viewline4)
            val viewline5: View = menuDialog.findViewById(R.id.viewline5)
            val viewline7: View = menuDialog.findViewById(R.id.viewline7)
            viewline02 = menuDialog.findViewById<View>(R.id.view02)
            val viewline01: View = menuDialog.findViewById(R.id.viewline01)
            val viewline8: View = menuDialog.findViewById(R.id.viewline8)


            val iv_reactive: ImageView = menuDialog.findViewById(R.id.iv_reactive)
            val iv_info: ImageView = menuDialog.findViewById(R.id.iv_info)
            val tv_reactive: TextView = menuDialog.findViewById(R.id.tv_reactive)
            val tv_info: TextView = menuDialog.findViewById(R.id.tv_info)
            val ll_changePIN: LinearLayout = menuDialog.findViewById(R.id.ll_change_pin)
            val ll_reactivate: LinearLayout = menuDialog.findViewById(R.id.ll_reactivate)
            val ll_information: LinearLayout = menuDialog.findViewById(R.id.ll_information)
            ll_delete_user = menuDialog.findViewById<LinearLayout>(R.id.ll_delete_username)
            val ll_add_username: LinearLayout = menuDialog.findViewById(R.id.ll_add_username)
            val ll_factory_reset: LinearLayout = menuDialog.findViewById(R.id.ll_factory_reset)
            val ll_contact_support_desk: LinearLayout =
                menuDialog.findViewById(R.id.ll_contact_support_desk)
            iv_touch_switch = menuDialog.findViewById<ImageView>(R.id.iv_touch_switch)
            val ll_touch_id: RelativeLayout = menuDialog.findViewById(R.id.ll_touch_id)
            val ll_legal: LinearLayout = menuDialog.findViewById(R.id.ll_legal)
            val ll_logout: LinearLayout = menuDialog.findViewById(R.id.ll_logout)

            // Puts the getUser lookup started below into display mode, so it only copies the
            // stored flag onto the switch.
            onlyCall = false

            // Logged-out menu: support desk and factory reset remain, while PIN change, touch ID,
            // logout and delete user are hidden.
            if (!isLogin) {
                ll_changePIN.visibility = View.GONE
                viewline1.visibility = View.GONE
                ll_contact_support_desk.visibility = View.VISIBLE
                viewline4.visibility = View.VISIBLE
                ll_touch_id.visibility = View.GONE
                viewline5.visibility = View.GONE
                ll_logout.visibility = View.GONE
                ll_factory_reset.visibility = View.GONE
                ll_delete_user?.visibility = View.GONE
                viewline7.visibility = View.GONE
                viewline01.visibility = View.GONE
                viewline8.visibility = View.VISIBLE
                // Factory reset is set to GONE above and VISIBLE here, so it ends up visible in
                // the logged-out menu.
                ll_factory_reset.visibility = View.VISIBLE
            } else {
                ll_changePIN.visibility = View.VISIBLE
                viewline1.visibility = View.VISIBLE
                ll_touch_id.visibility = View.VISIBLE
                viewline5.visibility = View.VISIBLE
                ll_logout.visibility = View.VISIBLE
                ll_factory_reset.visibility = View.GONE
                viewline7.visibility = View.GONE
                viewline01.visibility = View.VISIBLE
                viewline8.visibility = View.VISIBLE
                // The delete-user row and its divider follow AppData.moreThan1UserExists, so a
                // single user cannot reach it.
                if (!AppData.moreThan1UserExists) {
                    ll_delete_user?.visibility = View.GONE
                    viewline02?.visibility = View.GONE
                } else {
                    ll_delete_user?.visibility = View.VISIBLE
                    viewline02?.visibility = View.VISIBLE
                }
            }

            // With onlyCall false, mDatabaseObject ends this operation by setting iv_touch_switch
            // from the stored useBiometric value.
            DatabaseOperations("getUser", mDatabaseObject).execute()



            ll_changePIN.setOnClickListener(MenuChangePinClickListener(context))

            ll_reactivate.setOnClickListener(MenuEmptyClickListener)

            ll_information.setOnClickListener(MenuInformationClickListener(context))

            ll_contact_support_desk.setOnClickListener(
                MenuContactSupportClickListener(
                    context
                )
            )

            // databaseInterface may be null here when the menu is rebuilt by
            // onConfigurationChanged.
            iv_touch_switch?.setOnClickListener(MenuTouchSwitchClickListener(context, databaseInterface))

            ll_legal.setOnClickListener(MenuLegalClickListener(context))

            ll_factory_reset.setOnClickListener(MenuFactoryResetClickListener)

            ll_logout.setOnClickListener(MenuLogoutClickListener(context))

            iv_back.setOnClickListener(MenuCloseClickListener(context))

            ll_add_username.setOnClickListener(MenuAddUserClickListener(context))

            ll_delete_user?.setOnClickListener(MenuDeleteUserClickListener(context))


            val window = menuDialog.window
            val wlp = window!!.attributes
            wlp.gravity = Gravity.CENTER
            // Clears every window flag set so far.
            wlp.flags = 0
            window.attributes = wlp
            // MATCH_PARENT in both directions makes the translucent menu cover the whole screen.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            menuDialog.setOnCancelListener(MenuOnCancelListener)
            menuDialog.show()
            return menuDialog
        }

        /**
         * Follows the same steps as the other alert builders: record the dialog code, inflate the
         * layout into a non-cancelable CustomDialog builder, dismiss the old alertDialog, store
         * and show the new one. Any exception dismisses whatever alertDialog holds at that moment.
         */
        fun showAlert_Information(context: Context) {
            this.context = context

            try {

                // Code 1 is set first, so a rotation while this dialog is up makes
                // onConfigurationChanged reopen it.
                SecOVIDApplication.whichDialog = 1
                val dialogBuilder = AlertDialog.Builder(context, R.style.CustomDialog)

                val inflater = LayoutInflater.from(context)
                val dialogView = inflater.inflate(R.layout.dialog_information, null)
                val tv_app_version: TextView = dialogView.findViewById(R.id.tv_app_version)
                val tv_link: TextView = dialogView.findViewById(R.id.tv_link)
                val btnok: Button = dialogView.findViewById(R.id.btn_ok)

                tv_link.setOnClickListener(InformationWebsiteListener(context))
                dialogBuilder.setView(dialogView)
                // With setCancelable(false), back and outside touches do not close the dialog, so
                // the OK button listener is the way out.
                dialogBuilder.setCancelable(false)
                btnok.setOnClickListener(InformationCloseListener)


                tv_app_version.text = "4.2.1"
                // Dismissing first keeps a showing dialog from being dropped from the slot while
                // still on screen.
                if (alertDialog != null) {
                    alertDialog?.dismiss()
                }
                alertDialog = dialogBuilder.create()
                alertDialog?.setOnShowListener(InformationShowListener)
                alertDialog?.setOnCancelListener(InformationCancelListener)

                alertDialog?.show()

            } catch (e: Exception) {
                if (alertDialog != null) {
                    alertDialog?.dismiss()
                }
            }

        }

        /**
         * Code 2; the email and web link rows get their own listeners built with this context.
         */
        fun showAlert_ContactSupportDesk(context: Context) {
            this.context = context

            try {
                SecOVIDApplication.whichDialog = 2
                val dialogBuilder = AlertDialog.Builder(context, R.style.CustomDialog)

                val inflater = LayoutInflater.from(context)
                val dialogView = inflater.inflate(R.layout.dialog_contact_support_desk, null)


                val btnok: Button = dialogView.findViewById(R.id.btn_ok)
                val tv_web_link: TextView = dialogView.findViewById(R.id.webLink)
                val tv_email: TextView = dialogView.findViewById(R.id.tv_email)



                tv_email.setOnClickListener(SupportEmailListener(context))

                tv_web_link.setOnClickListener(SupportWebsiteListener(context))

                dialogBuilder.setView(dialogView)
                dialogBuilder.setCancelable(false)

                btnok.setOnClickListener(SupportCloseListener)

                if (alertDialog != null) {
                    alertDialog?.dismiss()
                }
                alertDialog = dialogBuilder.create()
                alertDialog?.setOnShowListener(SupportShowListener)
                alertDialog?.setOnCancelListener(SupportCancelListener)

                alertDialog?.show()

            } catch (e: Exception) {
                if (alertDialog != null) {
                    alertDialog?.dismiss()
                }
            }

        }

        /**
         * Code 3; the imprint and terms rows get listeners built with this context.
         */
        fun showAlert_Legal(context: Context) {
            this.context = context

            try {
                SecOVIDApplication.whichDialog = 3
                val dialogBuilder = AlertDialog.Builder(context, R.style.CustomDialog)

                val inflater = LayoutInflater.from(context)
                val dialogView = inflater.inflate(R.layout.dialog_legal, null)
                val btnok: Button = dialogView.findViewById(R.id.btn_ok)
                val tv_imprint: TextView = dialogView.findViewById(R.id.tv_imprint)
                val tv_tou: TextView = dialogView.findViewById(R.id.tv_tou)

                tv_imprint.setOnClickListener(LegalImprintListener(context))
                tv_tou.setOnClickListener(LegalPrivacyListener(context))
                dialogBuilder.setView(dialogView)
                dialogBuilder.setCancelable(false)

                btnok.setOnClickListener(LegalCloseListener)


                if (alertDialog != null) {
                    alertDialog?.dismiss()
                }
                alertDialog = dialogBuilder.create()
                alertDialog?.setOnShowListener(LegalAlertOnShowListener)
                alertDialog?.setOnCancelListener(LegalAlertOnCancelListener)

                alertDialog?.show()

            } catch (e: Exception) {
                if (alertDialog != null) {
                    alertDialog?.dismiss()
                }
            }

        }

        /**
         * Code 4; after a rotation this confirmation is not rebuilt, because
         * onConfigurationChanged starts LoginActivity directly for this code.
         */
        fun showAlert_Logout(context: Context) {
            this.context = context

            try {
                SecOVIDApplication.whichDialog = 4
                val dialogBuilder = AlertDialog.Builder(context, R.style.CustomDialog)

                val inflater = LayoutInflater.from(context)
                val dialogView = inflater.inflate(R.layout.dialog_logout, null)
                val btnyes: Button = dialogView.findViewById(R.id.btn_yes)
                val btnno: Button = dialogView.findViewById(R.id.btn_no)

                dialogBuilder.setView(dialogView)
                dialogBuilder.setCancelable(false)

                btnyes.setOnClickListener(LogoutAlertClickListener(context))
                btnno.setOnClickListener(LogoutAlertDismissListener)


                if (alertDialog != null) {
                    alertDialog?.dismiss()
                }
                alertDialog = dialogBuilder.create()
                alertDialog?.setOnShowListener(LogoutAlertOnShowListener)
                alertDialog?.setOnCancelListener(LogoutAlertOnCancelListener)

                alertDialog?.show()

            } catch (e: Exception) {
                if (alertDialog != null) {
                    alertDialog?.dismiss()
                }
            }

        }


        /**
         * Returns true unless this app's package is found in the foreground. On API levels above
         * KITKAT_WATCH it scans the running processes with IMPORTANCE_FOREGROUND for a package
         * list containing the package name. Example: with the app on screen its process is
         * foreground and lists the package, so the result is false. On older levels it checks the
         * package of the top activity of the single newest task.
         */
        fun isAppInBackground(context: Context): Boolean {
            this.context = context
            var isInBackground = true
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                val runningProcesses = am!!.runningAppProcesses
                for (processInfo in runningProcesses) {
                    if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        for (activeProcess in processInfo.pkgList) {
                            if (activeProcess == context.packageName) {
                                isInBackground = false
                            }
                        }
                    }
                }
            } else {
                // getRunningTasks(1) returns at most the topmost task, so index 0 is the task in
                // front.
                val taskInfo = am!!.getRunningTasks(1)
                val componentInfo = taskInfo[0].topActivity
                if (componentInfo?.packageName == context.packageName) {
                    isInBackground = false
                }
            }

            return isInBackground
        }

        /**
         * Takes no context and uses the stored one, so an earlier call must have set it. If it is
         * null, the !! throws inside the try and the catch only dismisses the current alertDialog.
         */
        internal fun openFactoryResetDialog() {

            try {
                // Code 6 makes onConfigurationChanged call this function again after a rotation.
                SecOVIDApplication.whichDialog = 6
                val dialogBuilder = AlertDialog.Builder(context!!, R.style.CustomDialog)

                val inflater = LayoutInflater.from(context)
                val dialogView = inflater.inflate(R.layout.dialog_factory_reset, null)
                val tv_reset: TextView = dialogView.findViewById(R.id.tv_reset)
                val tv_cancel: TextView = dialogView.findViewById(R.id.tv_cancel)

                dialogBuilder.setView(dialogView)
                dialogBuilder.setCancelable(false)

                tv_reset.setOnClickListener(FactoryResetConfirmListener)
                tv_cancel.setOnClickListener(FactoryResetCancelListener)

                if (alertDialog != null) {
                    alertDialog?.dismiss()
                }
                alertDialog = dialogBuilder.create()
                alertDialog?.setOnShowListener(FactoryResetShowListener)
                alertDialog?.setOnCancelListener(FactoryResetCancelDialogListener)

                alertDialog?.show()

            } catch (e: Exception) {
                if (alertDialog != null) {
                    alertDialog?.dismiss()
                }
            }

        }

        /**
         * Asks for the PIN before the biometric setting may change. The entered value is checked
         * by EnterPinOkListener with the given database interface.
         */
        fun openEnterPinDialog(context: Context, iv_touch_switch: ImageView, databaseInterface: DatabaseInterface) {
            // Code 5 has no case of its own in onConfigurationChanged, so a rotation here goes to
            // the else branch that clicks iv_touch_switch.
            this.context = context

            try {
                SecOVIDApplication.whichDialog = 5
                val dialogBuilder = AlertDialog.Builder(context, R.style.CustomDialog)

                val inflater = LayoutInflater.from(context)
                val dialogView = inflater.inflate(R.layout.pin_dialog, null)
                val et_pin: EditText = dialogView.findViewById(R.id.et_pin)
                val tv_ok: TextView = dialogView.findViewById(R.id.tv_ok)
                val tv_cancel: TextView = dialogView.findViewById(R.id.tv_cancel)

                dialogBuilder.setView(dialogView)
                dialogBuilder.setCancelable(false)

                // The OK listener receives the EditText itself, so it reads the entered text at
                // click time rather than now.
                tv_ok.setOnClickListener(EnterPinOkListener(databaseInterface, et_pin))

                tv_cancel.setOnClickListener(EnterPinCloseListener)

                if (alertDialog != null) {
                    alertDialog?.dismiss()
                }
                alertDialog = dialogBuilder.create()
                alertDialog?.setOnShowListener(EnterPinShowListener)
                alertDialog?.setOnCancelListener(EnterPinCancelListener)

                alertDialog?.show()

            } catch (e: Exception) {
                if (alertDialog != null) {
                    alertDialog?.dismiss()
                }
            }

        }

        /**
         * Callback set used by showMenu's getUser operation. Its fields carry state between calls:
         * the found userEntity, update and delete counts, the soft token and the activation code.
         * The insert, get-all, before-update and delete hooks are left empty.
         */
        val mDatabaseObject: DatabaseInterface = object : DatabaseInterface {
            // Filled by onCallGetUserFunction, then read by the after-get callback and changed in
            // place by onCallUpdateFunction before it is written back.
            var userEntity: UserEntity? = null
            override fun onCallBeforeInsertFunction() {
            }

            override fun onCallInsertFunction() {
            }

            override fun onCallAfterInsertFunction() {
            }

            override fun onCallBeforeGetAllFunction() {
            }

            override fun onCallGetAllFunction() {
            }

            override fun onCallAfterGetAllFunction() {
            }

            // Row count returned by the DAO update; only a value above zero refreshes the switch.
            var isUpdate = 0
            override fun onCallBeforeUpdateFunction() {
            }


            override fun onCallBeforeGetUserFunction() {
                // Loads the stored "ACTIVATIONCODE" preference and decrypts it; the lookup below
                // runs only when the result is non-empty.
                activationCode= AppData.decryptAESString(AppData.getPreference(context, "ACTIVATIONCODE", ""))

                Log.e("login", "utility")
            }

            // Looks up the user by activation code, then branches on onlyCall. In display mode it
            // posts onCallAfterGetUserFunction to the UI thread. In PIN mode it queues soft-token
            // creation and, if pin is set and the user exists, compares PINs. Example: stored PIN
            // "1234" and pin "1234" leads to verifyPIN, and useBiometric "0" becomes "1", so the
            // switch turns selected. Any other pin shows the wrong-PIN dialog and leaves the flag
            // unchanged.
            override fun onCallGetUserFunction() {
                if (activationCode != null && !TextUtils.isEmpty(activationCode)) {


                    val databaseClient = DatabaseClient.getInstance(context!!)
                    val userDao = databaseClient.appDatabase?.userDao()

                    userEntity = userDao!!.getUser(activationCode!!)
                    if (onlyCall) {
                        // Posts SecOVIDsoftToken construction to the main looper before any
                        // verifyPIN is queued; this happens even when pin is empty or no user was
                        // found.
                        onCallProgressUpdateFunction()
                        if (!TextUtils.isEmpty(pin)) {
                            if (userEntity != null) {

                                // Plain string equality between the stored PIN and the entered
                                // one.
                                if (userEntity?.pin == pin) {
                                    // queued behind the token's creation on the main thread
                                    (context as Activity).runOnUiThread { softToken?.verifyPIN(pin) }
                                    // Runs on the current thread right after verifyPIN is queued,
                                    // so the flag flips without waiting for the verifyPIN call.
                                    onCallUpdateFunction()
                                } else {
                                    (context as Activity).runOnUiThread(onCallGetUserFunctionRunnable)
                                }
                            }
                        }
                    }else{
                        (context as Activity).runOnUiThread { onCallAfterGetUserFunction() }
                    }
                }

            }

            // Acts only in display mode and only when a user was found: "0" clears the switch, any
            // other value selects it; a null useBiometric throws on the !!.
            override fun onCallAfterGetUserFunction() {
               if(userEntity!=null&&!onlyCall){
                   if (userEntity!!.useBiometric!! == "0") {
                       iv_touch_switch?.isSelected = false
                   } else {
                       iv_touch_switch?.isSelected = true
                   }
               }
            }

            // Flips the flag: "0" becomes "1", and any other value, "1" or null included, becomes
            // "0". The changed entity is written through the DAO, the affected row count goes into
            // isUpdate, and onCallAfterUpdateFunction is called directly.
            override fun onCallUpdateFunction() {
                if (userEntity != null) {
                    if (userEntity?.useBiometric == "0") {
                        userEntity?.useBiometric = "1"
                    } else {
                        userEntity?.useBiometric = "0"
                    }
                    val databaseClient = DatabaseClient.getInstance(context!!)

                    val userDao = databaseClient.appDatabase?.userDao()


                    isUpdate = userDao!!.update(userEntity!!)
                    onCallAfterUpdateFunction()
                }
            }

            override fun onCallAfterUpdateFunction() {
                // When zero rows were updated, the switch keeps its old state even though
                // userEntity was already changed in memory.
                if (isUpdate > 0) {
                    (context as Activity).runOnUiThread {
                        if (userEntity?.useBiometric == "0") {
                            iv_touch_switch?.isSelected = false
                        } else {
                            iv_touch_switch?.isSelected = true
                        }
                    }
                }
            }

            override fun onCallBeforeDeleteFunction() {
            }

            override fun onCallDeleteFunction() {
            }

            override fun onCallAfterDeleteFunction() {
            }

            var isDeleteAll = 0
            // Removes every user row; deleteAll's nullable count is forced with !! and kept in
            // isDeleteAll.
            override fun onCallDeleteAllFunction() {


                val databaseClient = DatabaseClient.getInstance(context!!)

                val userDao = databaseClient.appDatabase?.userDao()


                isDeleteAll = userDao!!.deleteAll()!!
            }

            // Runs only if at least one row was deleted: it reads the activation code again,
            // removes the .dat files, and starts Activation as a new task with the old back stack
            // cleared.
            override fun onCallAfterDeleteAllFunction() {
                if (isDeleteAll > 0) {
                    activationCode = AppData.decryptAESString(AppData.getPreference(context, "ACTIVATIONCODE", ""))

                    deleteAllFiles()
                    val intent = Intent(context, Activation::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                    context?.startActivity(intent)
                }
            }

            // Null until the runnable posted by onCallProgressUpdateFunction has run on the main
            // thread.
            var softToken: SecOVIDsoftToken? = null
            override fun onCallGetProgressUserFunction() {}

            override fun onCallProgressUpdateFunction() {

                // The handler is bound to the main looper of the stored context, which must be an
                // Activity or the cast throws.
                val mainHandler = Handler((context as Activity).mainLooper)

                // The soft token is created on the main thread
                val myRunnable = Runnable {
                    softToken = SecOVIDsoftToken(userEntity?.fileName, context)

                }
                mainHandler.post(myRunnable)

            }

            // Decrypted activation code used as the getUser key; it is filled again in
            // onCallAfterDeleteAllFunction.
            var activationCode: String? = null

        }

        /**
         * Shown on the UI thread when the entered PIN does not match the stored one, with the
         * wrong-PIN message.
         */
        private val onCallGetUserFunctionRunnable = Runnable {
            // The wrong-PIN dialog is built from the stored context at run time and is not put in
            // alertDialog, so onConfigurationChanged does not rebuild it after a rotation.
            val mDialogBuilder = AlertDialog.Builder(
                context!!, R.style.CustomDialog
            )
            mDialogBuilder.setMessage(context!!.getString(R.string.error_wrong_pin))
            mDialogBuilder.setPositiveButton(
                context!!.resources.getString(R.string.ok)
            ) { dialog, which -> dialog.dismiss() }

            val dialog = mDialogBuilder.create()
            dialog.show()
        }

        /**
         * Deletes from the app's files directory every file whose name contains ".dat" anywhere.
         * Example: "token.dat" and "x.data" are deleted, while "notes.txt" is kept.
         */
        fun deleteAllFiles()
        {
            // ContextWrapper.deleteFile resolves a bare name inside the same private files
            // directory that is listed below.
            val mContextWrapper = ContextWrapper(context!!)

            for (f in context!!.filesDir.listFiles()) {
                val name = f.name
                if (name.contains(".dat")) {
                    mContextWrapper.deleteFile(f.name)
                }
            }
        }

        /**
         * Serializes the entity with Gson's default settings, which write its non-transient fields
         * and leave out null ones.
         */
        fun setUserDetails(userEntity: UserEntity):String{

            return  Gson().toJson(userEntity)

        }
    }
}
