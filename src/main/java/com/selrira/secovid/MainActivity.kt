/*
 * Shows a one-time password (OTP) from a SecOVIDsoftToken and ends the session after inactivity or
 * a return from the background. On creation the screen clicks its own generate button. That click
 * starts a "getUser" DatabaseOperations run whose callbacks find the user for the stored
 * activation code, build the token and, when genOtp is set, show the next OTP. After each OTP the
 * button stays locked for 5 seconds. A separate inactivity timer is restarted on resume, long
 * press and new OTPs, and logs out when it fires. A Foreground listener sends the app back to
 * SplashScreen when it returns to the foreground while logged in.
 */
package com.selrira.secovid

import com.selrira.secovid.AppData.INSTANCE as AppData
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.selrira.secovid.interfaces.DatabaseInterface
import com.selrira.secovid.room.DatabaseClient
import com.selrira.secovid.room.DatabaseOperations
import com.selrira.secovid.room.UserEntity
import com.selrira.secovid.utilities.Foreground
import com.selrira.secovid.utilities.Utility
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes

import java.util.Timer
import java.util.TimerTask

/**
 * Implements DatabaseInterface so DatabaseOperations can call back into it; only
 * onCallGetUserFunction and onCallAfterGetUserFunction have bodies.
 */
class MainActivity : Activity(), DatabaseInterface {

    private var listenerBinding: Foreground.Binding? = null
    private var softToken: SecOVIDsoftToken? = null
    private var tvOTP_1: TextView? = null
    private var btnOtp: Button? = null
    private var llPin: LinearLayout? = null
    /**
     * Last computed OTP; it is saved across recreation and is what a long press copies.
     */
    private var myOTP: String? = null
    private var ivMenu: ImageView? = null
    /**
     * Only when true does onCallAfterGetUserFunction compute an OTP; read from the GENERATE_OTP
     * extra or the saved state, default false.
     */
    private var genOtp: Boolean = false
    /**
     * Replaced by the PIN extra of the launching intent and of any result handled in
     * onActivityResult.
     */
    private var pin: String? = ""
    var userEntity: UserEntity? = null
    /**
     * Set by every generate click; after a successful OTP it restarts the inactivity timer once
     * and is cleared.
     */
    private var isNextOtp: Boolean = false
    /**
     * False during the 5-second lockout after an OTP; buttonEnable sets it back to true.
     */
    private var btnEnabled = true
    /**
     * Holds the single pending logout timer so onPause and startInactivityTimeout can cancel it.
     */
    private var inactivityTimer: Timer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initializeView(savedInstanceState)
        // The binding is kept so onDestroy can unbind this activity's listener.
        listenerBinding = Foreground.get().addListener(myListener)
        // Starts analytics and crash reporting for the whole application.
        AppCenter.start(getApplication(), "APP_CENTER_SECRET",
            Analytics::class.java, Crashes::class.java);
    }

    private fun initializeView(savedInstanceState: Bundle?) {
        setContentView(R.layout.main)
        llPin = findViewById<LinearLayout>(R.id.ll_pin)
        ivMenu = findViewById<ImageView>(R.id.iv_back)
        tvOTP_1 = findViewById<TextView>(R.id.tv_otp1)
        btnOtp = findViewById<Button>(R.id.btn_generate_otp)

        // The shared whichDialog value is set before the menu opens, and the menu opens only while
        // the activity is not finishing.
        ivMenu!!.setOnClickListener {
            SecOVIDApplication.whichDialog = 6
            if (!this@MainActivity.isFinishing) {
                Utility.showMenu(this@MainActivity, true, this@MainActivity)
            }
        }

        // Adds this activity only if it is not already the last entry, so a list like [A, this]
        // stays unchanged instead of gaining a duplicate.
        if (AppData.activityList.size > 0) {
            if (AppData.activityList[AppData.activityList.size - 1] != this) {
                AppData.activityList.add(this)
            }
        } else {
            AppData.activityList.add(this)
        }

        pin = intent.getStringExtra("PIN")

        // A long press counts as activity and restarts the logout timer; returning false leaves
        // the long click unconsumed.
        llPin?.setOnLongClickListener {
            copyOtpToClipboard()
            startInactivityTimeout()
            false
        }

        // After recreation the OTP and flag come from the bundle, otherwise the flag comes from
        // the launching intent.
        if (savedInstanceState != null) {
            myOTP = savedInstanceState.getString("OTP")
            setOtp(myOTP)
            genOtp = savedInstanceState.getBoolean("GENERATE_OTP", false)

        } else {
            genOtp = intent.getBooleanExtra("GENERATE_OTP", false)
        }

        // btnEnabled is not saved, so every new instance starts with an enabled, round_gray
        // button.
        btnOtp?.isEnabled = btnEnabled
        if (btnEnabled) {
            btnOtp?.setBackgroundResource(R.drawable.round_gray)
        } else {
            btnOtp?.setBackgroundResource(R.drawable.round_gray_light1)
        }
        // The button is disabled at once so repeated taps cannot start another lookup before the
        // lockout ends.
        btnOtp?.setOnClickListener {
            btnOtp?.isEnabled = false
            btnOtp?.setBackgroundResource(R.drawable.round_gray_light1)
            isNextOtp = true
            DatabaseOperations("getUser", this@MainActivity).execute()
        }
        // Runs the click handler on every creation, so the user lookup and, if genOtp is set, an
        // OTP happen without a tap.
        btnOtp?.performClick()
    }

    /**
     * Shows the value only when it is exactly 8 characters; null, empty or any other length clears
     * the text, e.g. "1234567" shows blank.
     */
    private fun setOtp(myOTP: String?) {
        if (myOTP != null && !TextUtils.isEmpty(myOTP) && myOTP.length == 8) {
            tvOTP_1?.text = myOTP

        } else {
            tvOTP_1?.text = ""
        }
    }

    /**
     * Copies the myOTP field rather than the displayed text, so a value that setOtp hid is still
     * copied.
     */
    fun copyOtpToClipboard() {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("OTP", myOTP)
        clipboard.setPrimaryClip(clip)

        Toast.makeText(this, resources.getString(R.string.main_clipboard), Toast.LENGTH_SHORT).show()
    }

    /**
     * Removing the activity from activityList and unbinding the listener stops the Foreground
     * callbacks from reaching a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        AppData.activityList.remove(this)
        if (listenerBinding != null) {
            listenerBinding!!.unbind()
        }
    }

    /**
     * Every resume marks the session as logged in and restarts the logout timer.
     */
    override fun onResume() {
        super.onResume()
        AppData.loggedIn = true
        startInactivityTimeout()
        if (Utility.isAppInBackground(applicationContext)) {
            AppData.activityList.remove(this)
        }

    }

    /**
     * Only the extras decide the outcome; requestCode and resultCode are ignored, and a null data
     * does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (data != null) {
            // BLOCKED leads to Activation, FINISH leads to LoginActivity, and any other result is
            // treated as a returned PIN.
            if (data.getBooleanExtra("BLOCKED", false)) {
                val intent = Intent(applicationContext, Activation::class.java)
                startActivity(intent)
                finish()

            } else if (data.getBooleanExtra("FINISH", false)) {

                val intent = Intent(this, LoginActivity::class.java)
                startActivity(intent)
                finish()

            } else {
                pin = data.getStringExtra("PIN")
                try {
                    // softToken is built only by onCallAfterGetUserFunction after it finds a user;
                    // if it is still null, the !! throws and the catch shows the generic error
                    // toast.
                    myOTP = softToken!!.getNextOTP(pin)
                    setOtp(myOTP)
                    btnOtp!!.isEnabled = false
                    btnOtp!!.setBackgroundResource(R.drawable.round_gray_light1)
                    btnEnabled = false
                    enableButton()

                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(this, getString(R.string.something_wrong), Toast.LENGTH_LONG).show()
                }

            }
        }
    }

    /**
     * initializeView reads back the OTP and genOtp under these keys.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("OTP", myOTP)
        outState.putBoolean("GENERATE_OTP", genOtp)
    }

    /**
     * Each call creates a new one-shot Timer that fires after 5000 ms. Its task runs on the timer
     * thread, so timer() posts buttonEnable to the UI thread.
     */
    fun enableButton() {
        val myTimer = Timer()
        myTimer.schedule(object : TimerTask() {
            override fun run() {
                timer()
            }
        }, 5000)
    }

    protected fun timer() {
        runOnUiThread(buttonEnable)

    }

    /**
     * Restores the enabled state and background. onCallAfterGetUserFunction also runs it directly
     * when no lockout is pending.
     */
    private val buttonEnable = Runnable {
        btnEnabled = true
        btnOtp!!.isEnabled = true
        btnOtp!!.setBackgroundResource(R.drawable.round_gray)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.activity_main, menu)
        return true
    }

    /**
     * All four items are shown every time. findItem results are used without null checks, so
     * R.menu.activity_main must contain each of these ids.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)
        val menu_change_pin = menu.findItem(R.id.menu_change_pin)
        val menu_reactivation = menu.findItem(R.id.menu_reactivation)
        val menu_info = menu.findItem(R.id.menu_info)
        val menu_logout = menu.findItem(R.id.menu_logout)

        menu_logout.isVisible = true
        menu_change_pin.isVisible = true
        menu_reactivation.isVisible = true
        menu_info.isVisible = true
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        super.onOptionsItemSelected(item)

        when (item.itemId) {

            // Change PIN and reactivation use request code 5 so that their BLOCKED, FINISH or PIN
            // result reaches onActivityResult.
            R.id.menu_change_pin -> {
                val intent = Intent(applicationContext, ChangePin::class.java)
                intent.putExtra("ACTIVITY", "MainActivity")
                startActivityForResult(intent, 5)
            }

            R.id.menu_reactivation -> {
                val intent = Intent(applicationContext, Reactivation::class.java)
                intent.putExtra("ACTIVITY", "MainActivity")
                startActivityForResult(intent, 5)
            }
            R.id.menu_info -> {
                val intent = Intent(applicationContext, Info::class.java)
                intent.putExtra("ACTIVITY", "MainActivity")
                startActivity(intent)
            }

            // Passes false, while the inactivity timeout passes true.
            R.id.menu_logout -> {
                AppData.logout(false)
            }
        }
        return true
    }

    override fun onPause() {
        super.onPause()

        // onResume has started the timer, even if loggedIn was cleared since (e.g. by back).
        inactivityTimer?.cancel()

        // The shared menu dialog is closed so it is not left showing over a paused activity.
        if (!this.isFinishing && Utility.mainMenuDialog != null && Utility.mainMenuDialog!!.isShowing) {
            Utility.mainMenuDialog?.dismiss()
        }
    }

    override fun onBackPressed() {
        // Clearing loggedIn stops onBecameForeground from redirecting to SplashScreen after the
        // user leaves by back.
        AppData.loggedIn = false
        finish()
        super.onBackPressed()
    }

    val myListener: Foreground.Listener = object : Foreground.Listener {
        override fun onBecameForeground() {
            Log.e("myListener", "onBecameForeground")

            // loggedIn is cleared before the redirect, so only the first foreground event after a
            // resume redirects. setIntent makes the following intent reference point to the
            // SplashScreen intent.
            if (AppData.loggedIn) {
                AppData.loggedIn = false
                setIntent(Intent(this@MainActivity, SplashScreen::class.java))
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
            }
        }

        override fun onBecameBackground() {
            // The stored activation code is removed whenever the app goes to the background.
            AppData.removePreference(applicationContext, "ACTIVATIONCODE")// Removing shared preference
            Log.e("myListener", "onBecameBackground")
        }
    }

    /**
     * Only one inactivity timer runs at a time. Each call cancels the last one and logs out after
     * SecOVIDConst.INACTIVITY_TIMEOUT ms, which is 5 minutes.
     */
    private fun startInactivityTimeout() {
        Log.e("timer", "startInactivityTimeout mainactivity")
        if (inactivityTimer != null) {
            inactivityTimer!!.cancel()
            Log.e("timer", "startInactivityTimeout mainactivity cancel")
        }
        inactivityTimer = Timer()
        // The task runs on the timer thread, so timerInactivity posts the logout to the UI thread.
        inactivityTimer!!.schedule(object : TimerTask() {
            override fun run() {
                timerInactivity()
                Log.e("timer", "startInactivityTimeout mainactivity new")
            }
        }, SecOVIDConst.INACTIVITY_TIMEOUT.toLong())
        // delay in milliseconds
    }

    protected fun timerInactivity() {
        runOnUiThread(timerInactivityThread)
    }

    /**
     * Passes true to logout; the menu logout passes false.
     */
    private val timerInactivityThread = Runnable {
        AppData.logout(true)
    }

    /**
     * Only the get-user operation is started from this activity, so the other callbacks do
     * nothing.
     */
    override fun onCallBeforeUpdateFunction() {

    }

    override fun onCallUpdateFunction() {

    }

    override fun onCallProgressUpdateFunction() {

    }

    override fun onCallAfterUpdateFunction() {

    }

    override fun onCallBeforeInsertFunction() {

    }

    override fun onCallInsertFunction() {

    }

    override fun onCallAfterInsertFunction() {

    }

    override fun onCallBeforeDeleteFunction() {

    }

    override fun onCallDeleteFunction() {

    }

    override fun onCallAfterDeleteFunction() {

    }

    override fun onCallDeleteAllFunction() {

    }

    override fun onCallAfterDeleteAllFunction() {

    }

    override fun onCallBeforeGetAllFunction() {

    }

    override fun onCallGetAllFunction() {

    }

    override fun onCallAfterGetAllFunction() {

    }

    override fun onCallGetProgressUserFunction() {

    }

    override fun onCallBeforeGetUserFunction() {

    }

    override fun onCallGetUserFunction() {
        // Looks up the user by the decrypted stored activation code. If that code is empty,
        // userEntity keeps whatever value it had before.
        val activationCode = AppData.decryptAESString(AppData.getPreference(applicationContext, "ACTIVATIONCODE", ""))//getting shared prefernce data

        if (!TextUtils.isEmpty(activationCode)) {

            val db = DatabaseClient
                    .getInstance(applicationContext)
                    .appDatabase
            // If the database is null, the safe calls assign null to userEntity.
            val userDAO = db?.userDao()
            userEntity = userDAO?.getUser(activationCode)
        }
    }

    override fun onCallAfterGetUserFunction() {
        if (userEntity != null) {

            // The token is rebuilt from the user's fileName on every lookup.
            softToken = SecOVIDsoftToken(userEntity?.fileName, applicationContext)
            Log.e("filename", "token of the found user")

            if (genOtp) {
                try {
                    // Uses the pin stored with the user, not the pin field.
                    myOTP = softToken?.getNextOTP(userEntity?.pin)
                    setOtp(myOTP)
                    btnOtp?.isEnabled = false
                    btnOtp?.setBackgroundResource(R.drawable.round_gray_light1)
                    btnEnabled = false
                    enableButton()

                    if (isNextOtp) {
                        isNextOtp = false
                        // Relies on onResume having already created inactivityTimer.
                        inactivityTimer!!.cancel()
                        startInactivityTimeout()
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(this, getString(R.string.something_wrong), Toast.LENGTH_LONG).show()
                }

            }
        }
        // Without a new OTP no timer enables the button again, so it is enabled here.
        if (btnEnabled) buttonEnable.run()
    }
}
