/*
 * Sets up process-wide state. Foreground tracking is initialised before the framework onCreate,
 * and a SplitInstallManager is created. The companion object holds shared values such as
 * whichDialog, which MainActivity sets before opening its menu.
 */
package com.selrira.secovid

import android.app.Application
import android.content.Context

import com.google.android.play.core.splitinstall.SplitInstallManager
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory
import com.selrira.secovid.utilities.Foreground

class SecOVIDApplication: Application() {

    override fun onCreate() {
        Foreground.init(this)
        super.onCreate()

        splitInstallManager  = SplitInstallManagerFactory.create(this)


    }


    override fun onLowMemory() {
        super.onLowMemory()
    }

    override fun onTerminate() {
        super.onTerminate()
    }
    companion object {
        var whichDialog: Int = 0
         var isAppFingerprintFirstTime: Boolean = false
        internal var splitInstallManager: SplitInstallManager? =null

    }
}
