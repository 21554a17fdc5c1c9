/*
 * Shows the bundled license HTML page in a zoomable WebView built in code, and keeps the
 * inactivity logout running while the page is open. initializeView builds the view, registers the
 * activity in AppData.activityList and starts the timer. onResume restarts the timer and onPause
 * cancels it. The timer callback hops to the UI thread to call AppData.logout(true).
 */
package com.selrira.secovid

import com.selrira.secovid.AppData.INSTANCE as AppData
import android.content.res.Configuration
import android.os.Bundle
import android.webkit.WebSettings
import android.webkit.WebView

import com.selrira.secovid.utilities.Utility

import java.util.Timer
import java.util.TimerTask

/**
 * License activity open when user click on license option from info
 */
class License : Activity() {
    private var inactivityTimer: Timer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initializeView()
    }

    /**
     * This function used to view initialize
     */
    private fun initializeView() {
        // A new WebView is created on every call, so a configuration change reloads the page.
        val mWebView = WebView(this)
        mWebView.getSettings().setSupportZoom(true)
        mWebView.getSettings().setUseWideViewPort(true)
        mWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR)
        mWebView.getSettings().setBuiltInZoomControls(true)
        mWebView.loadUrl("file:///android_asset/secovid_license.html")
        setContentView(mWebView)
        // Adds this activity only if it is not already the last entry, which keeps a rebuild from
        // adding it twice.
        if (AppData.activityList.size > 0) {
            if (AppData.activityList[AppData.activityList.size - 1] !== this) {
                AppData.activityList.add(this)
            }
        } else {
            AppData.activityList.add(this)
        }
        // checks user interaction and logout after 5 minuts
        startInactivityTimeout()
    }

    override fun onDestroy() {
        super.onDestroy()
        AppData.activityList.remove(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // rebuild the view for the new configuration
        initializeView()
        Utility.onConfigurationChanged(this, newConfig, true)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onResume() {
        super.onResume()
        startInactivityTimeout()
    }

    override fun onPause() {
        // Safe call because the timer stays null when no user was logged in.
        inactivityTimer?.cancel()
        super.onPause()
    }

    /**
     * starts the inactivity timer that logs the user out
     */
    private fun startInactivityTimeout() {
        // Any earlier timer is cancelled before a new one is scheduled, so the calls from
        // initializeView and onResume leave only one pending logout.
        if (AppData.loggedIn) {
            if (inactivityTimer != null) {
                inactivityTimer!!.cancel()
            }
            inactivityTimer = Timer()
            val timertask: TimerTask =
                object : TimerTask() {
                    override fun run() {
                        timerInactivity()
                    }
                }
            // INACTIVITY_TIMEOUT ms is 5 minutes before logout.
            inactivityTimer!!.schedule(timertask, SecOVIDConst.INACTIVITY_TIMEOUT.toLong())
        }
    }

    /**
     * Timer tasks run on the Timer's own thread, so the logout is posted to the UI thread.
     */
    protected fun timerInactivity() {
        runOnUiThread(timerInactivityThread)
    }

    /**
     * this function used to logout
     */
    private val timerInactivityThread =
        Runnable { AppData.logout(true) }
}
