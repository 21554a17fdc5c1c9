/*
 * Runs the screen where a user types or scans an activation code, serial number, name and PIN to
 * set up a soft token. Each input is registered with a SecovidConsistencyObserver, which checks it
 * against a pattern and is given the activate button through addViewToDisable. A scanner activity
 * can fill in the code and serial number. Pressing activate may show a biometric prompt, then
 * starts a DatabaseOperations getUser lookup keyed by the activation code. The callbacks in this
 * class either send the user to an existing account or insert a new row, then activate the token,
 * store the code encrypted and open MainActivity.
 */
package com.selrira.secovid

import com.selrira.secovid.AppData.INSTANCE as AppData
import android.Manifest
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.InputFilter
import android.text.Spanned
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import com.selrira.secovid.consistency.ConsistencyObserver
import com.selrira.secovid.consistency.SecovidConsistencyObserver
import com.selrira.secovid.dialog.MessageDialog
import com.selrira.secovid.interfaces.DatabaseInterface
import com.selrira.secovid.permission.AfterPermissionGranted
import com.selrira.secovid.permission.EasyPermissions
import com.selrira.secovid.room.DatabaseClient
import com.selrira.secovid.room.DatabaseOperations
import com.selrira.secovid.room.UserEntity

/**
 * Implements the EasyPermissions callbacks for the camera request and DatabaseInterface so
 * DatabaseOperations can call back into it. The isFingerprint, userEntity and isSuccess fields
 * carry results from one callback to the next.
 */
class Activation : Activity(), EasyPermissions.PermissionCallbacks, DatabaseInterface {

    private var ivBack: ImageView? = null
    var btnActivate: Button? = null
    private var txtActivationNumber: EditText? = null
    private var txtPin: EditText? = null
    private var ivQRCodeScan: ImageView? = null
    private var txtPinReenter: EditText? = null
    private var txtUserName: EditText? = null
    /**
     * Set once a scan result has been copied into the fields in onActivityResult.
     */
    private var qrScanned:Boolean = false
    var mFilter: InputFilter? = null
    private var txtSerialNumber: EditText? = null
    /**
     * Read only by the check in initializeView that leaves the activate button disabled.
     */
    private var btnEnabled: Boolean = false
    var isAddUser: Boolean = false
    /**
     * Outcome of the biometric step, written by fingerprintAuthenticate and read by
     * onCallInsertFunction when the row is built.
     */
    var isFingerprint: Boolean = false;
    var isReactivation: Boolean = false
    /**
     * Result of the last insert. It is written by onCallInsertFunction and read with !! in
     * onCallAfterInsertFunction, so the insert callback must run first.
     */
    var isSuccess: Long? = null
    /**
     * Starts as a no-argument token handed to the consistency observer. After a successful insert
     * it is replaced by one bound to the activation file name.
     */
    var softToken: SecOVIDsoftToken? = null
    private var consistencyObserver: ConsistencyObserver? = null
    /**
     * Extra names read from the scanner result in onActivityResult.
     */
    var KEY_ACTIVATION_CODE = "key_activation_code"
    var KEY_SERIAL_NUMBER = "key_serial_number"
    var KEY_USERNAME = "key_username"
    var tvTitleMain: TextView? = null;
    var tvTitleSub: TextView? = null
    var userList: ArrayList<UserEntity> = ArrayList()
    /**
     * Empties all five inputs. Used after handing off to another screen for a user who already
     * exists.
     */
    fun clearAll() {
        txtUserName?.setText("")
        txtSerialNumber?.setText("")
        txtPin?.setText("")
        txtPinReenter?.setText("")
        txtActivationNumber?.setText("")
    }

    /**
     * Request code for the scanner activity. onActivityResult reads the extras only when the
     * result carries this code.
     */
    private val BARCODE_READER_ACTIVITY_REQUEST = 1208
    /**
     * Runs the delayed permission check and scanner launch after the scan icon has cleared the
     * fields.
     */
    val handler = Handler()
    /**
     * Result of the getUser lookup. Null means no user has this activation code, which leads to an
     * insert.
     */
    var userEntity: UserEntity? = null;
    val currentApiVersion = android.os.Build.VERSION.SDK_INT

    /**
     * Reads isAddUser and isReactivation from the launch extras. Each keeps its false default when
     * its key is absent.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent != null) {
            if (intent.extras != null) {
                if (intent.extras?.containsKey("isAddUser") == true) {
                    isAddUser = intent.extras?.getBoolean("isAddUser")!!
                }
                if (intent.extras?.containsKey("isReactivation") == true) {
                    isReactivation = intent.extras?.getBoolean("isReactivation")!!
                }
            }
        }
        initializeView(savedInstanceState)
    }

    /**
     * Builds the form. Listeners created here use txtSerialNumber and consistencyObserver, which
     * are assigned further down, so they only work once this method has finished.
     */
    private fun initializeView(savedInstanceState: Bundle?) {
        setContentView(R.layout.activation)
        // Adds this activity to the shared list unless it is already the last entry, so a repeat
        // call does not push a duplicate.
        if (AppData.activityList.size > 0) {
            if (AppData.activityList.get(AppData.activityList.size - 1) != this) {
                AppData.activityList.add(this)
            }
        } else {
            AppData.activityList.add(this)
        }

        if (resources.getString(R.string.device) == "SMARTPHONE") {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        btnActivate = findViewById<Button>(R.id.btn_activation)
        txtActivationNumber = findViewById<EditText>(R.id.input_activation_number)
        txtPin = findViewById<EditText>(R.id.input_new_pin)
        txtPinReenter = findViewById<EditText>(R.id.input_new_pin_reenter)
        txtUserName = findViewById<EditText>(R.id.input_username)
        txtActivationNumber!!.setTypeface(Typeface.DEFAULT)
        txtPin!!.setTypeface(Typeface.DEFAULT)
        txtPinReenter!!.setTypeface(Typeface.DEFAULT)
        ivBack = findViewById<ImageView>(R.id.iv_back)

        // The editor action on the re-entered PIN submits only when the button is enabled and the
        // serial field is disabled. Returning false lets the default editor handling continue.
        txtPinReenter!!.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                if (findViewById<View>(R.id.btn_activation).isEnabled && !txtSerialNumber!!.isEnabled) {
                    findViewById<View>(R.id.btn_activation).performClick()
                }
                return false
            }
        })


        txtSerialNumber = findViewById<EditText>(R.id.input_serial_number)
        txtSerialNumber!!.setTypeface(Typeface.DEFAULT)
        txtSerialNumber?.setFilters(arrayOf<InputFilter>(InputFilter.AllCaps()))
        txtSerialNumber!!.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                // Registers the serial field with the observer again, with the same pattern and
                // length as in initializeView, before trying to submit.
                consistencyObserver!!.addTextField(txtSerialNumber, "ST\\d{8}", 10, true, false)
                if (findViewById<View>(R.id.btn_activation).isEnabled) {
                    findViewById<View>(R.id.btn_activation).performClick();
                }
                return false
            }
        });

        txtUserName?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                if (findViewById<View>(R.id.btn_activation).isEnabled) {
                    findViewById<View>(R.id.btn_activation).performClick()
                }
                return false
            }
        })

        // These focus listeners cast the observer to SecovidConsistencyObserver, the only type
        // ever assigned to it. Entering a field reruns the name check or the PIN comparison.
        txtUserName?.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                (consistencyObserver as SecovidConsistencyObserver).checkUserName()
            }
        }
        txtPin!!.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                (consistencyObserver as SecovidConsistencyObserver).recheckPinConsistency()
            }
        }
        txtPinReenter!!.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                (consistencyObserver as SecovidConsistencyObserver).recheckPinConsistency()
            }
        }
        txtSerialNumber!!.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                txtSerialNumber?.setSelection(txtSerialNumber?.text?.length!!);
            }
        }
        // Starts the button disabled. btnEnabled is only ever false in this class, so this also
        // happens when the activity is restored.
        if (savedInstanceState == null || !btnEnabled) {
            btnActivate?.isEnabled = false
        }

        softToken = SecOVIDsoftToken()
        consistencyObserver = SecovidConsistencyObserver(softToken)
        // The activation code is four groups of five digits joined by dashes, so it has 5*4+3 = 23
        // characters, e.g. 12345-67890-12345-67890.
        consistencyObserver?.addTextField(
            txtActivationNumber, "\\d{5}-\\d{5}-\\d{5}-\\d{5}", 23, true, false
        )
        consistencyObserver?.addViewToDisable(findViewById<View>(R.id.btn_activation))
        // The PIN must be six or more digits. -1 is passed where the other fields give a fixed
        // length.
        consistencyObserver?.addTextField(
            txtPin,
            "\\d{6,}",
            -1,
            true,
            false
        )
        consistencyObserver?.addTextField(txtUserName, true, false)
        applyFiltername()
        // The serial is ST followed by eight digits, 2+8 = 10 characters, e.g. ST12345678. The
        // AllCaps filter set above turns a typed st into ST.
        consistencyObserver?.addTextField(
            txtSerialNumber,
            "ST\\d{8}",
            10,
            true,
            false
        )
        // The re-entered PIN is checked against txtPin as well as against the PIN pattern.
        consistencyObserver?.addTextFieldWithCompare(
            txtPinReenter, txtPin, false, "\\d{6,}", -1, true
        )

        if (savedInstanceState != null) {
            if (savedInstanceState.getString("ACTIVATION_NUMBER") != "") {
                txtActivationNumber!!.setText(savedInstanceState.getString("ACTIVATION_NUMBER"))
            }
            if (savedInstanceState.getString("PIN") != "") {
                txtPin!!.setText(savedInstanceState.getString("PIN"))
            }
            if (savedInstanceState.getString("PIN_REENTER") != "") {
                txtPinReenter!!.setText(savedInstanceState.getString("PIN_REENTER"))
            }
            if (savedInstanceState.getString("SERIAL_NUMBER") != "") {
                txtSerialNumber!!.setText(savedInstanceState.getString("SERIAL_NUMBER"))
            }
        }

        // The scan icon clears every field so that earlier input does not mix with scanned values.
        // The permission check and launch then run 100 ms later through the handler.
        ivQRCodeScan = findViewById<ImageView>(R.id.iv_scan_fingerprint)
        ivQRCodeScan?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                txtUserName?.setText("");
                txtPin?.setText("");
                txtPinReenter?.setText("");
                txtSerialNumber!!.setText("");
                txtActivationNumber!!.setText("");
                handler.postDelayed(object : Runnable {
                    override fun run() {
                        // Runtime permissions exist only from Android M, so older versions launch
                        // the scanner directly.
                        if (currentApiVersion >= Build.VERSION_CODES.M) {
                            CheckForCameraPermission()
                        } else {
                            launchBarCodeActivity()
                        }
                        txtUserName?.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.user,
                            0,
                            0,
                            0
                        )
                    }
                }, 100)
                txtUserName?.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.user,
                    0,
                    0,
                    0
                )
            }
        })

        // The back arrow is shown only when AppData.addUser is set.
        if (AppData.addUser) {
            ivBack!!.setVisibility(View.VISIBLE)
        } else {
            ivBack!!.setVisibility(View.GONE)
        }

        ivBack?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        if (qrScanned) {
            txtSerialNumber!!.setEnabled(true)
            txtActivationNumber!!.setEnabled(true)
        }

        // Activate calls fingerprintAuthenticate, which leads into the database flow. Any
        // exception it throws is only printed.
        btnActivate?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                try {
                    Log.e("filename new", "activate pressed")
                    fingerprintAuthenticate()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        })
    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String?>) {
        if (requestCode != 102) {
            launchBarCodeActivity()
        }
    }

    /**
     * Launches the scanner if the camera is already allowed. Otherwise it asks for the camera
     * under request code 102, with the camera rationale string.
     */
    @AfterPermissionGranted(102)
    fun CheckForCameraPermission() {
        if (EasyPermissions.hasPermissions(
                getApplicationContext(),
                Manifest.permission.CAMERA
            )
        ) {
            launchBarCodeActivity()
        } else {
            EasyPermissions.requestPermissions(
                this,
                getString(R.string.permission_camera),
                102,
                Manifest.permission.CAMERA
            )
        }
    }

    /**
     * If the camera is still not allowed, asks again without a rationale, passing this as both the
     * activity and the callbacks.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: List<String?>) {
        if (!EasyPermissions.hasPermissions(
                getApplicationContext(),
                Manifest.permission.CAMERA
            )
        ) {
            EasyPermissions.requestPermissionsWithoutRational(
                this, this,
                getString(R.string.permission_camera),
                102, Manifest.permission.CAMERA
            )
        }

    }

    /**
     * Forwards the system result to EasyPermissions, with this as the callbacks object.
     */
    public override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    fun launchBarCodeActivity() {
        startActivityForResult(
            Intent(this, SimpleScannerActivity::class.java),
            BARCODE_READER_ACTIVITY_REQUEST
        )
    }

    /**
     * Removes this activity from the shared list that initializeView added it to.
     */
    override fun onDestroy() {
        super.onDestroy()
        AppData.activityList!!.remove(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.activity_main, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)
        menu.findItem(R.id.menu_info).setVisible(true)
        menu.findItem(R.id.menu_camera).setVisible(true)
        return true

    }

    /**
     * Info replaces this screen, passing ACTIVITY=Activation, and finishes it. The camera item
     * reuses the scan icon's click handler, so it also clears the fields.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        super.onOptionsItemSelected(item)
        val id = item.itemId

        if (id == R.id.menu_info) {
            val intentInfo = Intent(getApplicationContext(), Info::class.java)
            intentInfo.putExtra("ACTIVITY", "Activation")
            startActivity(intentInfo)
            finish()
        } else if (id == R.id.menu_camera) {
            ivQRCodeScan?.performClick()
        }
        return true
    }

    /**
     * Any result other than OK shows the scan error, whatever the request code. An OK scanner
     * result copies the activation code and serial from the extras, and blanks a field whose extra
     * is missing or empty.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK) {
            Toast.makeText(this, getString(R.string.error_scan), Toast.LENGTH_SHORT).show()
        } else if (requestCode == BARCODE_READER_ACTIVITY_REQUEST && data != null) {
            try {
                if (!TextUtils.isEmpty(data.getStringExtra(KEY_ACTIVATION_CODE))) {
                    txtActivationNumber!!.setText(data.getStringExtra(KEY_ACTIVATION_CODE))
                } else {
                    txtActivationNumber!!.setText("");
                }
                if (!TextUtils.isEmpty(data.getStringExtra(KEY_SERIAL_NUMBER))) {
                    txtSerialNumber!!.setText(data.getStringExtra(KEY_SERIAL_NUMBER))

                } else {
                    txtSerialNumber!!.setText("");
                }
                qrScanned = true

            } catch (ex: Exception) {
                // If reading the extras throws, a dialog reports a wrong QR code, and its button
                // restarts the permission check and the scan.
                MessageDialog.showMessageDialog(
                    this,
                    getString(R.string.wrong_qr_code),
                    getString(R.string.btn_ok)
                ) { dialog, which ->
                    // checks camera permission, if hasn't already
                    if (currentApiVersion >= Build.VERSION_CODES.M) {
                        CheckForCameraPermission()
                    } else {
                        launchBarCodeActivity()
                    }
                }
            }
        }
    }

    override fun onBackPressed() {
        finish()
    }

    /**
     * Hands the entered PIN to MainActivity with GENERATE_OTP set, then finishes so that back does
     * not return to the form.
     */
    private fun goToNextScreen() {
        val intent = Intent(getApplicationContext(), MainActivity::class.java)
        intent.putExtra("PIN", txtPin?.text.toString())
        intent.putExtra("GENERATE_OTP", true)
        startActivity(intent)
        finish()
    }

    /**
     * Every path that shows no prompt goes straight to a getUser lookup with isFingerprint false.
     * With a prompt, success sets isFingerprint true before the lookup. An error, such as pressing
     * the negative button, continues without biometrics. A single failed match only clears the
     * flag and leaves the prompt open for another try.
     */
    fun fingerprintAuthenticate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
                val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
                // The prompt is offered only when the device reports a fingerprint sensor and a
                // secure lock screen.
                if (keyguardManager.isKeyguardSecure) {
                    val executor = ContextCompat.getMainExecutor(this)
                    val biometricPrompt =
                        BiometricPrompt(this, executor, object : BiometricPrompt.AuthenticationCallback() {
                            override fun onAuthenticationError(
                                errorCode: Int,
                                errString: CharSequence
                            ) {
                                super.onAuthenticationError(errorCode, errString)
                                isFingerprint = false
                                // this@Activation is needed because a plain this would refer to
                                // the callback object.
                                DatabaseOperations("getUser", this@Activation).execute()
                            }

                            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                                super.onAuthenticationSucceeded(result)
                                isFingerprint = true
                                DatabaseOperations("getUser", this@Activation).execute()
                            }

                            override fun onAuthenticationFailed() {
                                super.onAuthenticationFailed()
                                isFingerprint = false
                            }
                        })

                    val promptInfo =
                        BiometricPrompt.PromptInfo.Builder().setTitle(getString(R.string.biometric_title))
                            .setSubtitle(getString(R.string.biometric_subtitle))
                            .setDescription(getString(R.string.biometric_description))
                            .setNegativeButtonText(getString(R.string.biometric_negative_button_text))
                            .build()
                    biometricPrompt.authenticate(promptInfo)
                } else {
                    isFingerprint = false;
                    DatabaseOperations("getUser", this).execute()
                }
            } else {
                isFingerprint = false;
                DatabaseOperations("getUser", this).execute()
            }
        } else {
            isFingerprint = false;
            DatabaseOperations("getUser", this).execute()
        }
    }

    override fun onCallBeforeInsertFunction() {
    }

    /**
     * Builds the row from the form. useBiometric is stored as "1" or "0" from the prompt outcome.
     * fileName is the activation code without dashes plus .dat, so 12345-67890-12345-67890 gives
     * 12345678901234567890.dat.
     */
    override fun onCallInsertFunction() {
        val userEntity = UserEntity()
        userEntity.name = txtUserName?.text.toString()
        userEntity.tokenSerialNumber = txtSerialNumber?.text.toString()
        userEntity.pin = txtPin?.text.toString()
        userEntity.useBiometric = if (isFingerprint) "1" else "0"
        userEntity.biometricType = "";
        userEntity.activationCode = txtActivationNumber?.text.toString()
        userEntity.fileName = txtActivationNumber?.text.toString().replace("-", "") + ".dat"
        val appDatabase =
            DatabaseClient.getInstance(getApplicationContext()).appDatabase
        // The insert result is kept in isSuccess for onCallAfterInsertFunction.
        isSuccess = appDatabase!!.userDao()!!.insert(userEntity)
    }

    /**
     * A positive insert result counts as success, and moreThan1UserExists then follows isAddUser.
     * The token is rebuilt on a file name derived exactly like userEntity.fileName, activated with
     * the dashless code and PIN, and the PIN is verified. Only then is the dashed code saved
     * encrypted under ACTIVATIONCODE. Any other result only shows a toast and stays on the form.
     */
    override fun onCallAfterInsertFunction() {
        if (isSuccess!! > 0) {
            if (isAddUser) {
                AppData.moreThan1UserExists = true;
            } else {
                AppData.moreThan1UserExists = false;
            }
            softToken = SecOVIDsoftToken(
                txtActivationNumber?.text.toString().replace(
                    "-",
                    ""
                ) + ".dat", applicationContext
            )
            softToken?.doActivation(txtActivationNumber?.text.toString().replace("-", ""), txtPin?.text.toString())
            softToken?.verifyPIN(txtPin?.text.toString())
            AppData.setPreference(
                applicationContext,
                "ACTIVATIONCODE",
                AppData.encryptAESString(txtActivationNumber?.text.toString())
            )
            goToNextScreen()
        } else Toast.makeText(
            getApplicationContext(),
            getString(R.string.something_wrong),
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * Looks up a user by the full activation field text, dashes included, and keeps the result in
     * userEntity for onCallAfterGetUserFunction.
     */
    override fun onCallGetUserFunction() {
        val appDatabase =
            DatabaseClient.getInstance(getApplicationContext()).appDatabase
        userEntity =
            appDatabase!!.userDao()!!.getUser(txtActivationNumber?.text.toString())
    }

    /**
     * For an existing user it shows a toast, then closes if already logged in. Otherwise it opens
     * the user list when several users exist, or the login screen for this user, clearing the task
     * either way. With no user found, it starts the insert operation.
     */
    override fun onCallAfterGetUserFunction() {
        if (userEntity != null) {
            Toast.makeText(getApplicationContext(),getString(R.string.user_exist),Toast.LENGTH_LONG).show();
            if (AppData.loggedIn) {
                finish();
            } else if (AppData.moreThan1UserExists) {
                val intent = Intent(this, UserListActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(intent)
                clearAll();
            } else {
                val intent = Intent(this, LoginActivity::class.java)
                intent.putExtra("activationcode", userEntity?.activationCode)
                intent.putExtra("name", userEntity?.name)
                intent.putExtra("biometry", userEntity?.useBiometric)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(intent)
                clearAll();
            }
        } else {
            DatabaseOperations("insert", this).execute()
        }
    }

    override fun onCallBeforeUpdateFunction() {
    }

    override fun onCallUpdateFunction() {
    }

    override fun onCallAfterUpdateFunction() {
    }

    override fun onCallBeforeDeleteFunction() {
    }

    override fun onCallDeleteFunction() {
    }

    override fun onCallAfterDeleteFunction() {
    }

    override fun onCallBeforeGetUserFunction() {
    }

    override fun onCallBeforeGetAllFunction() {
    }

    override fun onCallGetAllFunction() {
    }

    override fun onCallGetProgressUserFunction() {
    }

    override fun onCallAfterGetAllFunction() {
    }

    override fun onCallProgressUpdateFunction() {
    }

    override fun onCallDeleteAllFunction() {
    }

    override fun onCallAfterDeleteAllFunction() {
    }

    /**
     * Installs a filter on the name field that drops leading space characters while the field is
     * empty. canEnterSpace is recomputed on each call from the field's current text, so once any
     * character is present all input passes. Example: pasting "  A n" into an empty field gives "A
     * n", and a space typed after "Ann" is kept. setFilters replaces any filters already set on
     * the name field.
     */
    fun applyFiltername() {
        var canEnterSpace = false
        mFilter = object : InputFilter {
            override fun filter(
                source: CharSequence,
                start: Int,
                end: Int,
                dest: Spanned,
                dstart: Int,
                dend: Int
            ): CharSequence {
                canEnterSpace = txtUserName?.text.toString() != ""
                val sb = StringBuilder()
                for (i in start until end) {
                    val c = source.get(i)
                    if (canEnterSpace) {
                        sb.append(c)
                    } else {
                        // while the name is still empty, leading spaces are dropped
                        if (Character.isSpaceChar(c) && sb.isEmpty()) {
                            continue
                        }
                        sb.append(c)
                    }
                }
                return sb.toString()
            }
        }

        txtUserName?.setFilters(arrayOf<InputFilter>(mFilter!!))
    }

}
