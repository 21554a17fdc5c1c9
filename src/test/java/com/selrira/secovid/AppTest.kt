package com.selrira.secovid

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.microsoft.appcenter.AppCenter
import com.selrira.secovid.room.DatabaseClient
import com.selrira.secovid.room.UserEntity
import com.selrira.secovid.utilities.Utility
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.time.Duration
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/** Runs DatabaseOperations' background work on one thread, as AsyncTask does, and counts it. */
object Background : Executor {
    private val pending = AtomicInteger()
    private val thread = Executors.newSingleThreadExecutor()

    override fun execute(task: Runnable) {
        pending.incrementAndGet()
        thread.execute { try { task.run() } finally { pending.decrementAndGet() } }
    }

    val busy get() = pending.get() > 0
}

/**
 * The app as Android runs it under Robolectric: the manifest's SecOVIDApplication, screens started
 * through the intents the code sends, the real Room database, token files and preferences.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: SecOVIDApplication get() = RuntimeEnvironment.getApplication() as SecOVIDApplication

    /** The app keeps its state in statics, which outlive one test's application. */
    @Before
    fun freshProcess() {
        AppCenter.setLogUrl("http://localhost:9")
        AppCenter.setNetworkRequestsAllowed(false)
        ShadowPausedAsyncTask.overrideExecutor(Background)
        AppData.INSTANCE.activityList = ArrayList()
        AppData.INSTANCE.loggedIn = false
        AppData.INSTANCE.moreThan1UserExists = false
        AppData.INSTANCE.addUser = false
        LifecycleListener.sessionDepth = 0
        LifecycleListener.appOnTop = true
        SecOVIDApplication.whichDialog = 0
        SecOVIDApplication.isAppFingerprintFirstTime = false
        Utility.mainMenuDialog = null
        Utility.alertDialog = null
        Utility.onlyCall = false
        val client = DatabaseClient::class.java.getDeclaredField("mInstance").apply { isAccessible = true }
        (client.get(null) as DatabaseClient?)?.appDatabase?.close()
        client.set(null, null)
    }

    /** Lets the main looper and the database thread run until both are idle. */
    fun settle() {
        val main = shadowOf(Looper.getMainLooper())
        do {
            main.idle()
            while (Background.busy) Thread.sleep(2)
            main.idle()
        } while (Background.busy || !main.isIdle)
    }

    /** Starts the app from the launcher, as Android does, and follows it to the first screen. */
    fun launch(): Activity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = open(intent)
        main().idleFor(Duration.ofSeconds(1))
        settle()
        return next(splash)
    }

    fun main() = shadowOf(Looper.getMainLooper())

    /** Opens the screen that [from] started last (Robolectric records the intent); a finished [from] then closes. */
    fun next(from: Activity): Activity {
        val intent = shadowOf(from).nextStartedActivity
            ?: throw AssertionError("${from.javaClass.simpleName} started no screen")
        return open(intent).also { retire(from) }
    }

    val controllers = HashMap<Activity, ActivityController<out Activity>>()

    @Suppress("UNCHECKED_CAST")
    fun open(intent: Intent): Activity {
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(type, intent).setup()
        controllers[controller.get()] = controller
        settle()
        return controller.get()
    }

    /** Android stops and destroys a finished screen once the next one shows. */
    fun retire(screen: Activity) {
        if (screen.isFinishing && !screen.isDestroyed) controllers[screen]?.pause()?.stop()?.destroy()
        settle()
    }

    fun loggedIn(pin: String = "123456"): MainActivity {
        addUser("Alice", StartAndActivationTest.CODE, pin)
        var login = launch()
        if (login is UserListActivity) {
            val rows = login.findViewById<RecyclerView>(R.id.rv_users)
            (0 until rows.childCount).map { rows.getChildAt(it) }.first { "Alice" in texts(it) }.performClick()
            login = next(login)
        }
        login.type(R.id.pin, pin)
        login.click(R.id.btn_login)
        return next(login) as MainActivity
    }

    fun addUser(name: String, code: String, pin: String, serial: String = "", biometric: String = "0"): UserEntity {
        val user = UserEntity()
        user.name = name
        user.activationCode = code
        user.pin = pin
        user.tokenSerialNumber = serial
        user.useBiometric = biometric
        user.fileName = code.replace("-", "") + ".dat"
        SecOVIDsoftToken(user.fileName, app).doActivation(code.replace("-", ""), pin)
        Background.execute { user.id = DatabaseClient.getInstance(app).appDatabase!!.userDao().insert(user).toInt() }
        settle()
        return user
    }

    fun users(): List<UserEntity> {
        var all = emptyList<UserEntity>()
        Background.execute { all = DatabaseClient.getInstance(app).appDatabase!!.userDao().getAll() }
        settle()
        return all
    }

    fun Activity.type(id: Int, text: String) {
        findViewById<EditText>(id).setText(text)
        settle()
    }

    fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
        settle()
    }

    /** What the screen shows: its visible texts and the hints of its empty fields. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is EditText -> listOf(view.text.ifEmpty { view.hint ?: "" }.toString())
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }.filter { it.isNotBlank() }

    fun Activity.texts() = texts(window.decorView)

    fun dialog(): android.app.Dialog = ShadowDialog.getLatestDialog()

    /** The message of the dialog shown last. */
    fun dialogText(): String = dialog().findViewById<TextView>(android.R.id.message).text.toString()

    /** Presses a button of the alert dialog shown last. */
    fun dialogButton(which: Int = DialogInterface.BUTTON_POSITIVE) {
        val dialog = dialog()
        val button = (dialog as? android.app.AlertDialog)?.getButton(which)
            ?: (dialog as androidx.appcompat.app.AlertDialog).getButton(which)
        button.performClick()
        settle()
    }
}
