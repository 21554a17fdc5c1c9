package com.selrira.secovid

import com.selrira.secovid.AppData.INSTANCE as AppData
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.widget.TextView

import java.util.Timer
import java.util.TimerTask

/**
 * This class shows the app information screen with the serial number and a link to the license
 */
class Info : Activity() {
    private var inactivityTimer: Timer? = null
    private var lastActivity: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initializeView()

    }

    /**
     * This function called to initialize view element and showing info layout
     */
    private fun initializeView() {
        setContentView(R.layout.info)
        if (AppData.activityList.size > 0) {
            // An entry is added only when this activity is not already last in the list. This
            // matters because onConfigurationChanged calls initializeView again.
            if (AppData.activityList[AppData.activityList.size - 1] !== this) {
                AppData.activityList.add(this)
            }
        } else {
            AppData.activityList.add(this)
        }
        // get value of last activitys
        lastActivity = intent.getStringExtra("ACTIVITY")
        val license = findViewById<TextView>(R.id.license)
        license.setOnClickListener {
            val i = Intent(applicationContext, License::class.java)
            startActivity(i)
        }
        val serialNumber = findViewById<TextView>(R.id.serial_number)
        val srNo: String = AppData.getPreference(applicationContext, "SERIALNUMBER", "null")
        // The serial number is shown only when the preference holds something other than "null" or
        // blank. "null" is also the default when the key is missing.
        if (!srNo.equals("null") && !srNo.equals("")) {
            serialNumber!!.text = srNo
        }
    }

    override fun onResume() {
        super.onResume()
        // The timer restarts on every resume, so the five minutes count from the latest return.
        startInactivityTimeout()
    }

    override fun onDestroy() {
        super.onDestroy()
        AppData.activityList.remove(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Rebuild the layout for the new configuration
        initializeView()
        // After the layout is rebuilt, the timer restarts and the previous one is cancelled.
        startInactivityTimeout()
    }

    /**
     * This method used to return to the activity that opened this screen
     */
    override fun onBackPressed() {
        super.onBackPressed()
        // A missing "ACTIVITY" extra leaves lastActivity null, which matches neither name, so the
        // screen just finishes.
        if (lastActivity.equals("Activation")) {
            val intent = Intent(this, Activation::class.java)
            startActivity(intent)
        } else if (lastActivity.equals("LoginActivity")) {
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
        }
        finish()
    }

    override fun onPause() {
        // A timer exists only if the user was logged in when it was started.
        if (AppData.loggedIn) inactivityTimer!!.cancel()
        super.onPause()
    }

    /**
     * This function used to start user timeout timer
     */
    private fun startInactivityTimeout() {
        if (AppData.loggedIn) {
            if (inactivityTimer != null) {
                inactivityTimer!!.cancel()
            }
            // A cancelled Timer cannot be reused, so a fresh one is created each time.
            inactivityTimer = Timer()
            val timertask: TimerTask =
                object : TimerTask() {
                    override fun run() {
                        timerInactivity()
                    }
                }
            // INACTIVITY_TIMEOUT ms is 5 minutes.
            inactivityTimer!!.schedule(timertask, SecOVIDConst.INACTIVITY_TIMEOUT.toLong())
        }
    }

    /**
     * This function called when the user not doing any operation with recent timer while on that activity its id automatically logout
     */
    protected fun timerInactivity() {
        // TimerTask runs on the timer's own thread, so logout is posted to the UI thread.
        runOnUiThread(timerInactivityThread)
    }

    /**
     * This function used to logout
     */
    private val timerInactivityThread =
        Runnable { AppData.logout(true) }
}
