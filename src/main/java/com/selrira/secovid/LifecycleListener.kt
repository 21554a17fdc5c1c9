/*
 * Tracks whether any activity of the app is visible by counting starts minus stops in companion
 * fields shared by all instances.
 */
package com.selrira.secovid

import android.app.Activity
import android.app.Application
import android.os.Bundle

class LifecycleListener : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityDestroyed(activity: Activity) {}
    override fun onActivityStarted(activity: Activity) {
        appOnTop = true
        sessionDepth++
    }

    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {
        // For example, A starts (1), B starts (2), A stops (1) and B stops (0), so appOnTop turns
        // false; the guard keeps the count from going below zero.
        if (sessionDepth > 0) {
            sessionDepth--
        }
        if (sessionDepth == 0) {
            //app stay in background.
            appOnTop = false
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    companion object {
        var sessionDepth: Int = 0
        var appOnTop: Boolean = true
    }
}
