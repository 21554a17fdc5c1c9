package com.selrira.secovid

import android.webkit.WebView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 11 and 12: the info and licence screens; leaving the app and coming back. */
class InfoAndForegroundTest : AppTest() {

    @Test
    fun infoShowsTheSerialNumberAndOpensTheLicense() {
        AppData.INSTANCE.setPreference(app, "SERIALNUMBER", "ST12345678")
        val activation = launch()
        shadowOf(activation).clickMenuItem(R.id.menu_info)
        val info = next(activation)
        assertEquals("ST12345678", info.findViewById<TextView>(R.id.serial_number).text.toString())

        info.click(R.id.license)
        val license = next(info)
        val page = license.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals("file:///android_asset/secovid_license.html", shadowOf(page).lastLoadedUrl)
    }

    @Test
    fun aLoggedInAppRestartsAtTheSplashScreenWhenItComesBack() {
        val main = loggedIn()
        assertTrue(AppData.INSTANCE.containsKey(app, "ACTIVATIONCODE"))
        val controller = controllers[main]!!

        controller.pause().stop()
        settle()
        assertFalse(AppData.INSTANCE.containsKey(app, "ACTIVATIONCODE"))

        controller.start()
        settle()
        assertFalse(AppData.INSTANCE.loggedIn)
        assertEquals(SplashScreen::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
