/*
 * Robolectric tests of the info and licence screens and of what the app does when it goes to the
 * background and comes back. They step screens through their lifecycle with AppTest's launch,
 * next, open and controllers. A preference stored before launch reaches the info screen. Stopping
 * a logged-in main screen clears the stored activation code, and starting it again ends the
 * session.
 */
package com.selrira.secovid

import android.content.Intent
import android.webkit.WebView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Jobs 11 and 12: the info and licence screens; leaving the app and coming back. */
class InfoAndForegroundTest : AppTest() {

    @Test
    fun infoShowsTheSerialNumberAndOpensTheLicense() {
        // Stored before launch so the info screen opened later reads the serial number from the
        // preferences.
        AppData.INSTANCE.setPreference(app, "SERIALNUMBER", "ST12345678")
        val activation = launch()
        shadowOf(activation).clickMenuItem(R.id.menu_info)
        val info = next(activation)
        assertEquals("ST12345678", info.findViewById<TextView>(R.id.serial_number).text.toString())

        info.click(R.id.license)
        val license = next(info)
        // The licence screen's content is a WebView, so the first child of the content frame is
        // the page whose last loaded URL is checked.
        val page = license.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals("file:///android_asset/secovid_license.html", shadowOf(page).lastLoadedUrl)
    }

    @Test
    fun aLoggedInAppRestartsAtTheSplashScreenWhenItComesBack() {
        val main = loggedIn()
        assertTrue(AppData.INSTANCE.containsKey(app, "ACTIVATIONCODE"))
        val controller = controllers[main]!!

        // Pausing and stopping the only started screen sends the app to the background; the stored
        // activation code is already gone at that point.
        controller.pause().stop()
        settle()
        assertFalse(AppData.INSTANCE.containsKey(app, "ACTIVATIONCODE"))

        // Starting it again brings the app back to the foreground, which logs out and sends the
        // screen to the splash screen.
        controller.start()
        settle()
        assertFalse(AppData.INSTANCE.loggedIn)
        assertEquals(SplashScreen::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    /** A closed screen no longer reacts when the app comes back (here through the info screen). */
    @Test
    fun closedScreensNoLongerHearTheAppComeBack() {
        addUser("Alice", StartAndActivationTest.CODE, "123456")
        for (type in listOf(LoginActivity::class.java, UserListActivity::class.java, DeleteUserActivity::class.java)) {
            val screen = open(Intent(app, type))
            controllers[screen]!!.pause().stop().destroy()
            // Drains the intents recorded so far, so the check below sees only what the return to
            // the foreground starts.
            while (shadowOf(app).nextStartedActivity != null) continue
            AppData.INSTANCE.loggedIn = true
            // Starting an info screen brings the app back to the foreground; the destroyed screen
            // of this round must neither start a screen nor log out.
            val back = Robolectric.buildActivity(Info::class.java).setup()
            settle()
            assertNull(type.simpleName, shadowOf(app).nextStartedActivity)
            assertTrue(AppData.INSTANCE.loggedIn)
            back.pause().stop().destroy()
            AppData.INSTANCE.loggedIn = false
        }
    }
}
