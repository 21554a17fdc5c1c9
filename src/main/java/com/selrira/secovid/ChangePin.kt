/*
 * Lets a user change their numeric PIN. Three fields are checked by a consistency observer, which
 * gates the change button on the digit patterns and on the re-entry matching the new PIN. Pressing
 * the button starts a "getUser" database operation. Its callbacks load the user by activation code
 * and compare the stored PIN with the entry, then change the soft token's PIN and start an
 * "update" operation that stores the new PIN and opens MainActivity. Alongside this, the activity
 * registers itself in AppData's activity list, reacts to app foreground and background changes,
 * and runs an inactivity timer that calls AppData.logout(true).
 */
package com.selrira.secovid

import com.selrira.secovid.AppData.INSTANCE as AppData
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView

import com.selrira.secovid.consistency.SecovidConsistencyObserver
import com.selrira.secovid.dialog.MessageDialog
import com.selrira.secovid.interfaces.DatabaseInterface
import com.selrira.secovid.room.DatabaseClient
import com.selrira.secovid.room.DatabaseOperations
import com.selrira.secovid.room.UserEntity
import com.selrira.secovid.utilities.Foreground
import com.selrira.secovid.utilities.Utility

import java.util.Timer
import java.util.TimerTask

/**
 * Fields here carry state from the button press through the get-user and update callbacks, so
 * those callbacks read what the earlier stage left.
 */
class ChangePin : Activity(), DatabaseInterface {
    private var rlBack: RelativeLayout? = null
    private var txtCurrentPin: EditText? = null
    private var txtNewPin: EditText? = null
    private var txtNewPinReenter: EditText? = null
    /**
     * Built from the loaded user's fileName in onCallAfterGetUserFunction; it stays null until a
     * user has been found.
     */
    var softToken: SecOVIDsoftToken? = null
    /**
     * Decrypted once in onCreate from the ACTIVATIONCODE preference; when it is null or empty the
     * user lookup is skipped and userEntity is left unchanged.
     */
    var activationcode: String? = null
    /**
     * Row count returned by the DAO update; only a value above zero leads to the success dialog.
     */
    var isUpdate = 0
    var userEntity: UserEntity? = null
    private var lastActivity: String? = null
    private var inactivityTimer: Timer? = null
    /**
     * TimerTask runs on the Timer's own thread, so timerInactivity posts this runnable to the UI
     * thread to do the logout.
     */
    private val timerInactivityThread = Runnable { AppData.logout(true) }
    private var listenerBinding: Foreground.Binding? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initializeView(savedInstanceState)
        // The binding is kept so onDestroy can detach the listener again.
        listenerBinding = Foreground.get().addListener(myListener)
        activationcode = AppData.decryptAESString(AppData.getPreference(
                applicationContext, "ACTIVATIONCODE", ""))
    }

    private fun initializeView(savedInstanceState: Bundle?) {
        setContentView(R.layout.change_pin)
        lastActivity = intent.getStringExtra("ACTIVITY")
        // Appends this activity unless it is already the last entry; the check is by identity, so
        // another ChangePin instance is still added.
        if (AppData.activityList.size > 0) {
            if (AppData.activityList[AppData.activityList.size - 1] !== this) AppData.activityList.add(this)
        } else AppData.activityList.add(this)
        rlBack = findViewById<RelativeLayout>(R.id.rl_back)
        rlBack!!.setOnClickListener { v: View? -> finish() }
        val btnChangePin = findViewById<Button>(R.id.btn_change_pin)
        // On a fresh start the button begins disabled and waits for the observer; on restore its
        // state is left to the observer.
        if (savedInstanceState == null) btnChangePin.isEnabled = false
        txtCurrentPin = findViewById<EditText>(R.id.input_current_pin)
        txtNewPin = findViewById<EditText>(R.id.input_new_pin)
        txtNewPinReenter = findViewById<EditText>(R.id.input_new_pin_reenter)
        // The editor action on the last field presses the button when it is enabled; returning
        // false leaves the key's default handling in place.
        txtNewPinReenter!!.setOnEditorActionListener { v: TextView?, actionId: Int, event: KeyEvent? ->
            if (findViewById<View>(R.id.btn_change_pin).isEnabled) findViewById<View>(R.id.btn_change_pin).performClick()
            false
        }
        txtCurrentPin!!.typeface = Typeface.DEFAULT
        txtNewPin!!.typeface = Typeface.DEFAULT
        txtNewPinReenter!!.typeface = Typeface.DEFAULT
        val consistencyObserver = SecovidConsistencyObserver()
        // The current PIN must be any non-empty run of digits, while the new PIN needs six or more
        // digits: "12345" fails that rule and "123456" passes.
        consistencyObserver.addTextField(txtCurrentPin!!, "\\d+", -1, false, false)
        consistencyObserver.addTextField(txtNewPin!!, "\\d{6,}", -1, true, false)
        consistencyObserver.addTextFieldWithCompare(txtNewPinReenter!!, txtNewPin!!, false, "\\d{6,}", -1, true)
        consistencyObserver.addViewToDisable(findViewById(R.id.btn_change_pin))
        // Evaluated once right away so the button reflects the fields before any typing.
        consistencyObserver.consistencyChanged()
        if (savedInstanceState != null) {
            txtCurrentPin!!.setText(savedInstanceState.getString("CURRENT_PIN"))
            txtNewPin!!.setText(savedInstanceState.getString("PIN"))
            txtNewPinReenter!!.setText(savedInstanceState.getString("PIN_REENTER"))
        }
        btnChangePin.setOnClickListener {
            // onCallGetUserFunction and onCallAfterGetUserFunction hold the work for this
            // operation: loading the user, then checking the entered PINs.
            DatabaseOperations("getUser", this).execute()
        }
        startInactivityTimeout()
    }

    override fun onCallUpdateFunction() {
        // The new PIN is written onto the entity loaded by the get-user stage before the DAO
        // update stores it.
        if (userEntity != null) userEntity!!.pin = txtNewPin?.text.toString()
        isUpdate = DatabaseClient.getInstance(applicationContext).appDatabase?.userDao()!!.update(userEntity!!)
    }

    override fun onCallAfterUpdateFunction() {
        // Nothing is shown when no row was updated; on success the OK button opens MainActivity
        // with the new PIN and GENERATE_OTP set.
        if (isUpdate > 0) MessageDialog.showMessageDialog(this, getString(R.string.change_pin_successfully),
                getString(R.string.btn_ok)
        ) { dialog: DialogInterface?, id: Int ->
            val intent = Intent(this@ChangePin, MainActivity::class.java)
            intent.putExtra("PIN", txtNewPin!!.text.toString())
            intent.putExtra("GENERATE_OTP", true)
            startActivity(intent)
        }
    }

    override fun onCallGetUserFunction() {
        // The lookup is keyed by the decrypted activation code.
        if (!TextUtils.isEmpty(activationcode)) {
            val userDAO = DatabaseClient.getInstance(applicationContext).appDatabase?.userDao()
            userEntity = userDAO!!.getUser(activationcode!!)
        }
    }

    override fun onCallAfterGetUserFunction() {
        if (userEntity != null) {
            softToken = SecOVIDsoftToken(userEntity?.fileName, applicationContext)
            // With stored PIN "111111": current "111111" and new "111111" gives the same-PIN
            // error; new "222222" changes the token and starts the update; current "000000" gives
            // the wrong-PIN error. Both error dialogs clear all three fields on OK.
            if (txtCurrentPin!!.text.toString() == userEntity?.pin) {
                if (txtCurrentPin!!.text.toString() == txtNewPin!!.text.toString()) {
                    MessageDialog.showMessageDialog(this, getString(R.string.error_same_pin),
                            getString(R.string.btn_ok)
                    ) { dialog: DialogInterface?, id: Int ->
                        txtCurrentPin?.setText("")
                        txtNewPin?.setText("")
                        txtNewPinReenter?.setText("")
                    }
                } else {
                    if (softToken != null) {
                        // The token's PIN is changed first with the old and new values; the update
                        // operation then stores the new PIN on the user entity.
                        softToken!!.changePIN(
                                txtCurrentPin!!.text.toString(), txtNewPin!!.text.toString())
                    }
                    DatabaseOperations("update", this).execute()
                }
            } else {
                MessageDialog.showMessageDialog(this, getString(R.string.error_wrong_pin),
                        getString(R.string.btn_ok)
                ) { dialog: DialogInterface?, id: Int ->
                    txtCurrentPin?.setText("")
                    txtNewPin?.setText("")
                    txtNewPinReenter?.setText("")
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Leaving the list and unbinding stops foreground events from reaching a destroyed
        // activity.
        AppData.activityList.remove(this)
        if (listenerBinding != null) listenerBinding!!.unbind()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // When the screen was opened from UserListActivity, going back clears loggedIn and reopens
        // that list.
        if (lastActivity == "UserListActivity") {
            AppData.loggedIn = false
            startActivity(Intent(this, UserListActivity::class.java))
        }
        finish()
    }

    val myListener: Foreground.Listener = object : Foreground.Listener {
        // Returning to the foreground while logged in clears loggedIn and sends the user to
        // SplashScreen with CLEAR_TOP. The activity's own intent property is reassigned here.
        override fun onBecameForeground() {
            Log.e("myListener", "onBecameForeground")
            if (AppData.loggedIn) {
                AppData.loggedIn = false
                intent = Intent(this@ChangePin, SplashScreen::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
            }
        }

        override fun onBecameBackground() {
            // The stored activation code is dropped when the app goes to the background; the copy
            // already decrypted into activationcode is kept.
            AppData.removePreference(applicationContext, "ACTIVATIONCODE")
            Log.e("myListener", "onBecameBackground")
        }
    }

    override fun onResume() {
        super.onResume()
        // Restarted on every resume because onPause cancels it, so the countdown only runs while
        // this screen is in front.
        startInactivityTimeout()
        if (Utility.isAppInBackground(applicationContext)) AppData.activityList.remove(this)
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        // PowerManager.isInteractive exists from API level 20 (KITKAT_WATCH). If the user leaves
        // because the screen turned off, the app is closed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH && !powerManager.isInteractive) {
            AppData.closeApp()
        }
    }

    override fun onPause() {
        super.onPause()
        inactivityTimer?.cancel()
    }

    // Logs the user out after five minutes without interaction.
    private fun startInactivityTimeout() {
        Log.e("timer", "startInactivityTimeout changepin")
        // A cancelled Timer cannot be scheduled again, so a fresh one replaces it, leaving at most
        // one pending timeout. Nothing is scheduled when no one is logged in.
        if (AppData.loggedIn) {
            if (inactivityTimer != null) {
                inactivityTimer!!.cancel()
                Log.e("timer", "startInactivityTimeout changepin cancel")
            }
            inactivityTimer = Timer()
            inactivityTimer!!.schedule(object : TimerTask() {
                override fun run() {
                    timerInactivity()
                    Log.e("timer", "startInactivityTimeout changepin new")
                }
            }, SecOVIDConst.INACTIVITY_TIMEOUT.toLong())
        }
    }

    protected fun timerInactivity() {
        runOnUiThread(timerInactivityThread)
    }

    /**
     * The callbacks below belong to operations this screen never starts, so they are left empty.
     */
    override fun onCallInsertFunction() {}
    override fun onCallAfterInsertFunction() {}
    override fun onCallBeforeDeleteFunction() {}
    override fun onCallDeleteFunction() {}
    override fun onCallAfterDeleteFunction() {}
    override fun onCallGetAllFunction() {}
    override fun onCallBeforeUpdateFunction() {}
    override fun onCallBeforeInsertFunction() {}
    override fun onCallBeforeGetAllFunction() {}
    override fun onCallAfterGetAllFunction() {}
    override fun onCallDeleteAllFunction() {}
    override fun onCallAfterDeleteAllFunction() {}
    override fun onCallProgressUpdateFunction() {}
    override fun onCallBeforeGetUserFunction() {}
    override fun onCallGetProgressUserFunction() {}
}
