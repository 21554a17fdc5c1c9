/*
 * Runs the login screen for a stored user, who is unlocked either by a typed PIN or by a
 * fingerprint prompt, and on success starts MainActivity with the PIN and the GENERATE_OTP extra.
 * The user arrives either as JSON in the "user_detail" extra or, when that is missing, through a
 * DatabaseOperations "getAll" run whose two callbacks fill userList and take its first entry.
 * setLoginIcon then lays out the screen and chooses between opening the prompt and opening the
 * keyboard. onButtonClick, the click listeners and onCallAfterGetAllFunction all read the same
 * flags (isClicked, isBiometricClicked, isLoginButtonClicked), so those flags must be set before
 * any of them runs. The Foreground listener is registered in initializeView and released in
 * onDestroy.
 */
package com.selrira.secovid

import com.selrira.secovid.AppData.INSTANCE as AppData
import android.app.KeyguardManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.NonNull
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.selrira.secovid.consistency.SecovidConsistencyObserver
import com.selrira.secovid.dialog.MessageDialog
import com.selrira.secovid.interfaces.DatabaseInterface
import com.selrira.secovid.room.DatabaseClient
import com.selrira.secovid.room.DatabaseOperations
import com.selrira.secovid.room.UserEntity
import com.selrira.secovid.utilities.Foreground
import com.selrira.secovid.utilities.Utility

import java.util.ArrayList
import java.util.concurrent.Executor

/**
 * Adds itself to AppData.activityList while it is alive. Of the DatabaseInterface callbacks, only
 * onCallGetAllFunction and onCallAfterGetAllFunction do work; the others only log.
 */
class LoginActivity : Activity(), DatabaseInterface {

    private var btnLogin: Button? = null
    private var etPin: EditText? = null
    private var ivMenu: ImageView? = null
    private var ivFingerPrintScan: ImageView? = null


    /**
     * True when setLoginIcon takes the automatic fingerprint path. Several places read it with !!,
     * so it must never be set to null.
     */
    var isClicked: Boolean? = false
    /**
     * Set only by a tap on the biometry row. fingerprintAuthenticate shows its error toasts only
     * when this is true, so a failed automatic prompt at startup shows nothing.
     */
    var isBiometricClicked: Boolean? = false
    /**
     * Filled by onCallGetAllFunction. Its first entry becomes userEntity in
     * onCallAfterGetAllFunction.
     */
    var userList = ArrayList<UserEntity>()
    var userEntity: UserEntity? = null
    /**
     * Stays false until the login button or the biometry row is tapped. onCallAfterGetAllFunction
     * uses it to choose between only laying out the screen and finishing an interrupted login.
     */
    var isLoginButtonClicked: Boolean? = false
    private var isFingerprint: Boolean = false
    var tvName: TextView? =null
    /**
     * Stays null until focusAndOpenkeyboard runs, so a biometry tap hides the keyboard only if it
     * was opened through that method.
     */
    var imm: InputMethodManager? = null
    /**
     * Rebuilt from userEntity.fileName each time a user is resolved. goToNextScreenWithPin calls
     * verifyPIN on it when it is present.
     */
    private var softToken: SecOVIDsoftToken? = null
    /**
     * Kept so that onDestroy can unbind the listener and stop the callbacks once the activity is
     * gone.
     */
    private var listenerBinding: Foreground.Binding? = null
    private var rlBiometry: RelativeLayout? = null

    // Returns to the splash screen whenever the app comes back to the foreground
    val myListener: Foreground.Listener = object : Foreground.Listener {
        override fun onBecameForeground() {
            Log.e("login", "LoginActivity onBecameForeground()")

            // Assigns the activity's own intent property, not a local variable, so later getIntent
            // reads see this SplashScreen intent instead of the one that carried user_detail or
            // SESSION_CLOSED.
            intent = Intent(this@LoginActivity, SplashScreen::class.java)
            // With CLEAR_TOP, if SplashScreen is already in the task, the activities above it are
            // closed instead of a second instance being stacked.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
            // Clears the typed PIN so it is gone when the user comes back to this screen.
            etPin?.setText("")
        }

        override fun onBecameBackground() {
            Log.e("login", "LoginActivity onBecameBackground()")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.e("login", "LoginActivity onCreate()")
        super.onCreate(savedInstanceState)
        // The views must be looked up before setListeners attaches to them. setLoginIcon, called
        // inside initializeView, may already have opened the prompt or the keyboard before any
        // listener exists.
        initializeView(savedInstanceState)
        setListeners()
    }

    private fun initializeView(savedInstanceState: Bundle?) {
        setContentView(R.layout.login)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        ivMenu = findViewById<ImageView>(R.id.iv_back)
        ivFingerPrintScan = findViewById(R.id.iv_fingerprint_scan)
        etPin = findViewById(R.id.pin)
        etPin!!.typeface = Typeface.DEFAULT
        btnLogin = findViewById<Button>(R.id.btn_login)
        tvName = findViewById<TextView>(R.id.tv_name1)
        listenerBinding = Foreground.get().addListener(myListener)
        rlBiometry = findViewById<RelativeLayout>(R.id.rl_bio)

        // Links the PIN field, with the one-or-more-digits pattern "\\d+", to the login button
        // that the observer is given to disable. The other arguments take their meaning from
        // SecovidConsistencyObserver.
        val consistencyObserver = SecovidConsistencyObserver()
        consistencyObserver.addTextField(etPin!!, "\\d+", -1, false, false)
        consistencyObserver.addViewToDisable(findViewById<Button>(R.id.btn_login))

        // After a recreation, the text stored under "PIN" in the bundle is put back into the
        // field.
        savedInstanceState?.let {
            etPin!!.setText(savedInstanceState.getString("PIN"))
        }

        // Only a fresh start disables the button. After a recreation its state is left as it is.
        savedInstanceState ?: run {
            btnLogin!!.isEnabled = false
        }
        // Applies only when there is a single user. It logs out, clears the preferences and
        // removes the extra, so a later read of the intent does not show the dialog again. The
        // dialog's OK listener is empty.
        if (!AppData.moreThan1UserExists && intent.getBooleanExtra("SESSION_CLOSED", false)) {
            AppData.loggedIn = false
            AppData.clearPreferences(applicationContext)
            intent.removeExtra("SESSION_CLOSED")
            MessageDialog.showMessageDialog(
                this, getString(R.string.warning_session_closed),
                getString(R.string.btn_ok),
                DialogInterface.OnClickListener() { di, i ->

                })
        }
        // Adds this activity unless it is already the last entry, compared by identity. Example:
        // [Main] becomes [Main, this], while [Main, this] stays unchanged.
        if (AppData.activityList.size > 0) {
            if (AppData.activityList[AppData.activityList.size - 1] !== this) AppData.activityList.add(this)
        } else {
            AppData.activityList.add(this)
        }

        if (intent != null && intent.extras != null && intent.hasExtra("user_detail") && intent.getStringExtra(
                "user_detail"
            ) != null && !TextUtils.isEmpty("user_detail")
        ) {
            // Gson turns the JSON from the extra into a UserEntity.
            userEntity = Gson().fromJson(
                intent.getStringExtra("user_detail"),
                UserEntity::class.java
            )
        }

        // A parsed user with a name is laid out right away. Otherwise all users are loaded, and
        // onCallAfterGetAllFunction calls setLoginIcon itself while isLoginButtonClicked is still
        // false.
        if (userEntity != null && !TextUtils.isEmpty(userEntity?.name!!)) {
            setLoginIcon()
        } else {
            DatabaseOperations("getAll", this@LoginActivity).execute()
        }

        // With more than one user, the icon is a back arrow that only finishes this screen. With a
        // single user, it is a menu icon that sets whichDialog to 6 and opens Utility.showMenu.
        if (AppData.moreThan1UserExists) {
            ivMenu!!.setImageDrawable(ContextCompat.getDrawable(applicationContext!!, R.drawable.back))
            ivMenu!!.setOnClickListener { finish() }
        } else {
            ivMenu!!.setImageDrawable(ContextCompat.getDrawable(applicationContext!!, R.drawable.menu))
            ivMenu!!.setOnClickListener {
                SecOVIDApplication.whichDialog = 6
                Utility.showMenu(
                    this@LoginActivity,
                    false,
                    this@LoginActivity
                )
            }
        }
    }

    /**
     * Set Login icon and call fingerprint authentication
     */
    fun setLoginIcon() {
        // The title shows the user's name, or the app name when the name is null or empty.
        if (userEntity?.name != null && !TextUtils.isEmpty(userEntity?.name!!)) {
            if (tvName != null) {
                tvName!!.setText(userEntity?.name!!)
            }
        } else {
            if (tvName != null) {
                tvName!!.setText(getString(R.string.app_name))
            }
        }
        // Only the exact string "1" turns the biometry layout on. Any other value falls through to
        // the PIN layout.
        if (userEntity?.useBiometric.equals("1")) {
            if (rlBiometry != null) {
                rlBiometry!!.visibility = View.VISIBLE
            }
            // Both branches load the same drawable into iv_fingerprint_scan. API 21 and above use
            // Activity.getDrawable, older versions use ContextCompat.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this@LoginActivity?.let {
                    Glide.with(applicationContext)
                        .load(getDrawable(R.drawable.finger_print))
                        .into(findViewById<ImageView>(R.id.iv_fingerprint_scan))
                }
            } else {
                Glide.with(applicationContext!!)
                    .load(ContextCompat.getDrawable(applicationContext!!, R.drawable.finger_print))
                    .into(findViewById<ImageView>(R.id.iv_fingerprint_scan))
            }
        } else {
            // Without biometrics the biometry row is hidden and the pin image is loaded into the
            // same ImageView.
            if (rlBiometry != null) {
                rlBiometry!!.visibility = View.GONE
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this@LoginActivity?.let {
                    Glide.with(applicationContext)
                        .load(getDrawable(R.drawable.pin))
                        .into(findViewById<ImageView>(R.id.iv_fingerprint_scan))
                }
            } else {
                Glide.with(applicationContext!!)
                    .load(ContextCompat.getDrawable(applicationContext!!, R.drawable.pin))
                    .into(findViewById<ImageView>(R.id.iv_fingerprint_scan))
            }
        }
        // The prompt opens by itself only for a single user. The first pass in the process marks
        // SecOVIDApplication.isAppFingerprintFirstTime and opens the prompt through
        // onButtonClick(true). Later passes call onButtonClick(false), which compares the PIN
        // field instead; with the field empty (assuming a non-empty stored PIN) that shows
        // nothing.
        if (!AppData.moreThan1UserExists) {
            if (userEntity?.useBiometric.equals("1")) {
                isClicked = true
                if (!SecOVIDApplication.isAppFingerprintFirstTime) {
                    SecOVIDApplication.isAppFingerprintFirstTime = true
                    onButtonClick(true)
                } else {
                    onButtonClick(false)
                }
            } else {
                // Without biometrics the user is sent straight to PIN entry.
                isClicked = false
                focusAndOpenkeyboard()
            }
        } else {
            // With more than one user the keyboard always opens and the prompt is never started
            // automatically.
            focusAndOpenkeyboard()
        }

    }

    /**
     * Performing operations on button click
     */
    fun onButtonClick(isAppFingerprintFirstTime: Boolean) {
        // Does nothing while userEntity is null. Each call stores the activation code, passed
        // through AppData.encryptAESString, under "ACTIVATIONCODE" and builds a new softToken
        // before deciding.
        if (userEntity != null) {
            AppData.setPreference(
                applicationContext!!,
                "ACTIVATIONCODE",
                AppData.encryptAESString(userEntity?.activationCode)
            )
            softToken = SecOVIDsoftToken(userEntity?.fileName, applicationContext!!)
            // The prompt opens only when the argument is true and one of the two flags is set.
            // Every other case compares the PIN exactly as the outer else branch does.
            if (isClicked!! || isBiometricClicked!!) {
                if (isAppFingerprintFirstTime) {
                    fingerprintAuthenticate()
                } else {
                    // Plain string equality between the stored PIN and the typed text. A match
                    // logs in. A mismatch with non-empty text shows the error dialog, whose OK
                    // clears the field and disables the button. Empty text does nothing.
                    if (userEntity?.pin.equals(etPin?.text.toString())) {
                        goToNextScreenWithPin()
                    } else {
                        if (!TextUtils.isEmpty(etPin?.text.toString())) {
                            MessageDialog.showMessageDialog(
                                this@LoginActivity, getString(R.string.error_wrong_pin),
                                getString(R.string.btn_ok),
                                DialogInterface.OnClickListener() { di, i ->
                                    etPin!!.setText("")
                                    btnLogin?.isEnabled = false
                                })
                        }
                    }
                }
            } else {
                if (userEntity?.pin.equals(etPin?.text.toString())) {
                    goToNextScreenWithPin()
                } else {
                    if (!TextUtils.isEmpty(etPin?.text.toString())) {
                        MessageDialog.showMessageDialog(
                            this@LoginActivity, getString(R.string.error_wrong_pin),
                            getString(R.string.btn_ok),
                            DialogInterface.OnClickListener() { di, i ->
                                etPin!!.setText("")
                                btnLogin?.isEnabled = false
                            })
                    }
                }
            }
        }
    }

    /**
     * Set Listeners on Views
     */
    fun setListeners() {
        // Handles the keyboard's action key only while the button is enabled. Empty text disables
        // the button; otherwise performClick runs the login listener below. Returning false lets
        // the IME's default handling continue.
        etPin!!.setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, event ->
            if (findViewById<View>(R.id.btn_login).isEnabled) {
                if (TextUtils.isEmpty(etPin?.text.toString())) {
                    btnLogin?.isEnabled = false
                } else {
                    findViewById<View>(R.id.btn_login).performClick()
                }
            }
            false
        })
        btnLogin?.setOnClickListener {
            isClicked = false
            isBiometricClicked = false
            isLoginButtonClicked = true
            // Without an activation code the users are reloaded. Because isLoginButtonClicked is
            // now true, onCallAfterGetAllFunction then does the PIN check itself.
            if (userEntity?.activationCode != null && !TextUtils.isEmpty(userEntity?.activationCode)) {
                // Both flags were just cleared, so onButtonClick takes its PIN branch whichever
                // argument it gets. This call only uses up the first-time flag, so a later
                // setLoginIcon will not open the prompt by itself.
                if (!SecOVIDApplication.isAppFingerprintFirstTime) {
                    SecOVIDApplication.isAppFingerprintFirstTime = true
                    onButtonClick(true)
                } else {
                    onButtonClick(false)
                }
            } else {
                DatabaseOperations("getAll", this@LoginActivity).execute()
            }
        }
        // This watcher never enables the button. It only disables it each time the text becomes
        // empty.
        etPin?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (TextUtils.isEmpty(s.toString())) {
                    btnLogin?.isEnabled = false
                }
            }

            override fun afterTextChanged(s: Editable) {
                if (TextUtils.isEmpty(s.toString())) {
                    btnLogin?.isEnabled = false
                }
            }
        })

        // A tap always calls onButtonClick(true), bypassing the first-time flag, so every tap
        // opens the prompt. isBiometricClicked makes failures show toasts. After a reload,
        // onCallAfterGetAllFunction sees the flag and calls fingerprintAuthenticate.
        rlBiometry?.setOnClickListener {
            if (imm != null) {
                imm?.hideSoftInputFromWindow(etPin!!.windowToken, InputMethodManager.HIDE_IMPLICIT_ONLY)
            }
            isClicked = false
            isLoginButtonClicked = true
            isBiometricClicked = true
            if (userEntity?.activationCode != null && !TextUtils.isEmpty(userEntity?.activationCode)) {
                onButtonClick(true)
            } else {
                DatabaseOperations("getAll", this@LoginActivity).execute()
            }
        }
    }

    /**
     * Focus on edittext of pin & open keyboard
     */
    fun focusAndOpenkeyboard() {
        etPin!!.requestFocus()
        // The InputMethodManager is kept in imm so the biometry tap can hide the keyboard later.
        imm =
            getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        if (imm != null) {
            imm!!.showSoftInput(etPin, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /**
     * Perform fingerprint authentication
     */
    fun fingerprintAuthenticate() {
        // Checks, in order, the useBiometric flag, API 23 or higher, FEATURE_FINGERPRINT and a
        // secure keyguard. A failed check shows its toast only after a user tap; on the automatic
        // path it fails silently.
        if (userEntity?.useBiometric.equals("1")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
                    val keyguardManager: KeyguardManager =
                        getSystemService(KEYGUARD_SERVICE) as KeyguardManager

                    if (keyguardManager.isKeyguardSecure()) {
                        // Callbacks arrive on the main executor, so runOnUiThread below runs its
                        // action immediately.
                        val executor: Executor = ContextCompat.getMainExecutor(this)
                        val biometricPrompt = BiometricPrompt(this, executor,
                            object : BiometricPrompt.AuthenticationCallback() {
                                override fun onAuthenticationError(
                                    errorCode: Int, @NonNull errString: CharSequence
                                ) {

                                    super.onAuthenticationError(errorCode, errString)
                                    // Negative-button and user-cancel errors show the same cancel
                                    // toast. The no-biometrics toast appears only after a tap. All
                                    // other error codes are ignored.
                                    if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                                        runOnUiThread(object : Runnable {
                                            override fun run() {
                                                Toast.makeText(
                                                    applicationContext!!, getString(R.string.biometric_cancelled), Toast.LENGTH_LONG
                                                ).show()
                                            }
                                        })
                                    } else if(errorCode == BiometricPrompt.ERROR_NO_BIOMETRICS) {
                                        runOnUiThread(object : Runnable {
                                            override fun run() {
                                                if (isBiometricClicked!!) {
                                                    Toast.makeText(
                                                        applicationContext!!,
                                                        getString(R.string.biometric_no_fingerprints),
                                                        Toast.LENGTH_LONG
                                                    ).show()
                                                }
                                            }
                                        })
                                    } else if (errorCode == BiometricPrompt.ERROR_USER_CANCELED) {
                                        runOnUiThread(object : Runnable {
                                            override fun run() {
                                                Toast.makeText(
                                                    applicationContext!!, getString(R.string.biometric_cancelled), Toast.LENGTH_LONG
                                                ).show()
                                            }
                                        })
                                    }
                                }

                                override fun onAuthenticationSucceeded(
                                    @NonNull result: BiometricPrompt.AuthenticationResult
                                ) {
                                    super.onAuthenticationSucceeded(result)
                                    // Requires a non-null stored PIN (the !! fails otherwise).
                                    // That PIN is handed on in place of typed input.
                                    isFingerprint = true
                                    goToNextScreenWithoutPIN(userEntity?.pin!!)
                                }

                                // Called for each finger that is not recognised. Every such
                                // attempt shows a toast.
                                override fun onAuthenticationFailed() {
                                    super.onAuthenticationFailed()
                                    runOnUiThread(object : Runnable {
                                        override fun run() {
                                            Toast.makeText(
                                                applicationContext!!, getString(R.string.biometric_failure), Toast.LENGTH_LONG
                                            ).show()
                                        }
                                    })
                                }
                            })
                        // BiometricPrompt requires negative-button text when device credentials
                        // are not allowed; build() throws without it.
                        val promptInfo = BiometricPrompt.PromptInfo.Builder()
                            .setTitle(getString(R.string.biometric_title)).setSubtitle(
                                getString(R.string.biometric_subtitle)
                            ).setDescription(getString(R.string.biometric_description)).setNegativeButtonText(
                                getString(
                                    R.string.biometric_negative_button_text
                                )
                            ).build()
                        biometricPrompt.authenticate(promptInfo)
                    } else {
                        if (isBiometricClicked!!) {
                            Toast.makeText(
                                applicationContext!!,
                                getString(R.string.biometric_error_fingerprint_notenabled),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                } else {
                    if (isBiometricClicked!!) {
                        Toast.makeText(applicationContext!!,
                            getString(R.string.biometric_error_hardware_not_supported),
                            Toast.LENGTH_LONG).show()
                    }
                }
            } else {
                if (isBiometricClicked!!) {
                    Toast.makeText(applicationContext!!, getString(R.string.biometric_error_fingerprint_notsupported), Toast.LENGTH_LONG).show()
                }
            }
        } else {
            if (isBiometricClicked!!) {
                Toast.makeText(applicationContext!!, getString(R.string.activate_bio), Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Each time this screen becomes visible, the session counts as logged out.
        AppData.loggedIn = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes the registration done in initializeView and stops the Foreground callbacks.
        AppData.activityList.remove(this)
        listenerBinding?.unbind()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        this.menuInflater.inflate(R.menu.activity_main, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)
        val menuChangePIN = menu.findItem(R.id.menu_change_pin)
        val menuReactivation = menu.findItem(R.id.menu_reactivation)
        val menuInfo = menu.findItem(R.id.menu_info)
        // All three items are shown on every preparation, whatever the user state is.
        menuChangePIN.isVisible = true
        menuReactivation.isVisible = true
        menuInfo.isVisible = true
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        super.onOptionsItemSelected(item)

        when (item.itemId) {
            // Stores the activation code the same way onButtonClick does, so ChangePin can read
            // it. This screen stays open underneath. Reactivation and Info instead finish it. The
            // method returns true for any item.
            R.id.menu_change_pin -> {
                AppData.setPreference(
                    applicationContext!!,
                    "ACTIVATIONCODE",
                    AppData.encryptAESString(userEntity?.activationCode)
                )
                val intent = Intent(applicationContext, ChangePin::class.java)
                intent.putExtra("ACTIVITY", "LoginActivity")
                startActivity(intent)
            }

            R.id.menu_reactivation -> {
                val intent = Intent(applicationContext, Reactivation::class.java)
                intent.putExtra("ACTIVITY", "LoginActivity")
                startActivity(intent)
                finish()
            }
            R.id.menu_info -> {
                val intent = Intent(applicationContext, Info::class.java)
                intent.putExtra("ACTIVITY", "LoginActivity")
                startActivity(intent)
                finish()
            }
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result whose data carries BLOCKED=true sends the user to Activation and closes this
        // screen.
        if (data != null) {
            if (data.getBooleanExtra("BLOCKED", false)) {
                startActivity(Intent(applicationContext, Activation::class.java))
                finish()
            }
        }
    }

    override fun onBackPressed() {
        // Back only finishes this activity.
        finish()
    }

    /**
     * Go to next screen when PIN code is verified
     */
    private fun goToNextScreenWithPin() {
        if (softToken != null) {
            // verifyPIN runs only when a softToken was built by onButtonClick or
            // onCallAfterGetAllFunction.
            softToken!!.verifyPIN(etPin?.text.toString())
        }
        AppData.loggedIn = true
        val intent = Intent(applicationContext, MainActivity::class.java)
        // NEW_TASK together with CLEAR_TASK starts MainActivity in a cleared task, removing this
        // and every other activity in it.
        intent.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.putExtra("PIN", etPin?.text.toString())
        intent.putExtra("GENERATE_OTP", true)
        startActivity(intent)
        finish()
    }

    /**
     * Go to next screen without using PIN
     *
     * @param pin the PIN handed over to the main screen
     */
    fun goToNextScreenWithoutPIN(pin: String) {
        // An empty PIN leaves the user on this screen. Unlike goToNextScreenWithPin, no task flags
        // are set, so activities below this one stay in the task.
        if (!TextUtils.isEmpty(pin)) {
            AppData.loggedIn = true
            val intent = Intent(applicationContext, MainActivity::class.java)
            intent.putExtra("GENERATE_OTP", true)
            intent.putExtra("PIN", pin)
            startActivity(intent)
            finish()
        }
    }

    /**
     * This callback and the other callbacks that only log do no work for this screen.
     */
    override fun onCallGetUserFunction() {
        Log.e("login", "LoginActivity onCallGetUserFunction()")
    }

    override fun onCallAfterGetUserFunction() {
        Log.e("login", "LoginActivity onCallAfterGetUserFunction()")
    }

    override fun onCallProgressUpdateFunction() {
        Log.e("login", "LoginActivity onCallProgressUpdateFunction()")
    }

    override fun onCallGetProgressUserFunction() {
        Log.e("login", "LoginActivity onCallGetProgressUserFunction()")
    }

    override fun onCallBeforeInsertFunction() {
        Log.e("login", "LoginActivity onCallBeforeInsertFunction()")
    }

    override fun onCallBeforeDeleteFunction() {
        Log.e("login", "LoginActivity onCallBeforeDeleteFunction()")
    }

    override fun onCallBeforeUpdateFunction() {
        Log.e("login", "LoginActivity onCallBeforeUpdateFunction()")
    }

    override fun onCallBeforeGetAllFunction() {
        Log.e("login", "LoginActivity onCallBeforeGetAllFunction()")
    }

    override fun onCallBeforeGetUserFunction() {
        Log.e("login", "LoginActivity onCallBeforeGetUserFunction()")
    }

    override fun onCallInsertFunction() {
        Log.e("login", "LoginActivity onCallInsertFunction()")
    }

    override fun onCallAfterInsertFunction() {
        Log.e("login", "LoginActivity onCallAfterInsertFunction()")
    }

    override fun onCallDeleteFunction() {
        Log.e("login", "LoginActivity onCallDeleteFunction()")
    }

    override fun onCallAfterDeleteFunction() {
        Log.e("login", "LoginActivity onCallAfterDeleteFunction()")
    }

    override fun onCallUpdateFunction() {
        Log.e("login", "LoginActivity onCallUpdateFunction()")
    }

    override fun onCallAfterUpdateFunction() {
        Log.e("login", "LoginActivity onCallAfterUpdateFunction()")
    }

    override fun onCallGetAllFunction() {
        Log.e("login", "LoginActivity onCallGetAllFunction()")
        // Clearing before the refill keeps repeated loads from duplicating users. Any non-empty
        // result sets the flag to true at this point.
        if (userList?.size!! > 0) {
            userList?.clear()
        }
        userList?.addAll(
            DatabaseClient.getInstance(applicationContext).appDatabase?.userDao()!!.getAll()
        )
        if (userList!!.size > 0) {
            AppData.moreThan1UserExists = true
        } else {
            AppData.moreThan1UserExists = false
        }
    }

    override fun onCallAfterGetAllFunction() {
        Log.e("login", "LoginActivity onCallAfterGetAllFunction()")
        if (userList.size > 0) {
            // Narrows the flag to more than one user. Example: one row gives false and three rows
            // give true. An empty list changes nothing and leaves userEntity as it was.
            AppData.moreThan1UserExists = userList.size > 1
            userEntity = userList[0]
            AppData.setPreference(
                applicationContext,
                "ACTIVATIONCODE",
                AppData.encryptAESString(userEntity?.activationCode)
            )
            softToken = SecOVIDsoftToken(userEntity?.fileName, applicationContext!!)
            // Before any tap, only the layout is set up. After a biometry tap or on the automatic
            // path, the prompt opens. After a login-button tap, the PIN check runs as in
            // onButtonClick.
            if (!isLoginButtonClicked!!) {
                setLoginIcon()
            } else if (isClicked!! || isBiometricClicked!!) {
                fingerprintAuthenticate()
            } else {
                if (userEntity?.pin.equals(etPin?.text.toString())) {
                    goToNextScreenWithPin()
                } else {
                    if (!TextUtils.isEmpty(etPin?.text.toString())) {
                        MessageDialog.showMessageDialog(
                            this@LoginActivity, getString(R.string.error_wrong_pin),
                            getString(R.string.btn_ok),
                            DialogInterface.OnClickListener() { di, i ->
                                etPin!!.setText("")
                                btnLogin?.isEnabled = false
                            })
                    }
                }
            }
        }
    }

    override fun onCallDeleteAllFunction() {
        Log.e("login", "LoginActivity onCallDeleteAllFunction()")
    }

    override fun onCallAfterDeleteAllFunction() {
        Log.e("login", "LoginActivity onCallAfterDeleteAllFunction()")
    }

    /**
     * Calls onClicked when the right drawable of the EditText is tapped
     *
     * @param onClicked action run with the EditText on release of the touch
     */
    fun EditText.onRightDrawableClicked(onClicked: (view: EditText) -> Unit) {
        // Replaces any touch listener already on the field. Touches at or right of width minus
        // totalPaddingRight are consumed: with width 600 and padding 80, x ≥ 520. onClicked runs
        // only on ACTION_UP. Touches to the left return false and reach the EditText.
        this.setOnTouchListener { v, event ->
            var hasConsumed = false
            if (v is EditText) {
                if (event.x >= v.width - v.totalPaddingRight) {
                    if (event.action == MotionEvent.ACTION_UP) {
                        onClicked(this)
                    }
                    hasConsumed = true
                }
            }
            hasConsumed
        }
    }
}
