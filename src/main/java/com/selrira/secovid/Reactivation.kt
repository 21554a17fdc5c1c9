package com.selrira.secovid

import com.selrira.secovid.AppData.INSTANCE as AppData
import android.Manifest
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.text.InputFilter
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import android.content.DialogInterface
import com.selrira.secovid.consistency.ConsistencyObserver
import com.selrira.secovid.consistency.SecovidConsistencyObserver
import com.selrira.secovid.dialog.MessageDialog
import com.selrira.secovid.interfaces.DatabaseInterface
import com.selrira.secovid.permission.AfterPermissionGranted
import com.selrira.secovid.permission.EasyPermissions
import com.selrira.secovid.room.DatabaseClient
import com.selrira.secovid.room.DatabaseOperations
import com.selrira.secovid.room.UserEntity
import com.selrira.secovid.utilities.Foreground
import com.selrira.secovid.utilities.Utility
import java.util.Timer
import java.util.TimerTask

/**
 * `Reactivation` activity handles the reactivation of a SecOVID token.
 * ## Optional intent extra
 * `ACTIVITY`, the name of the previous screen.
 *
 * @see [DatabaseOperations], [MessageDialog], [EasyPermissions]
 */
class Reactivation : Activity(), EasyPermissions.PermissionCallbacks,DatabaseInterface {

    /**
     * Activation number from input.
     */
    private var txtActivationNumber: EditText? = null

    /**
     * Serial number from input.
     */
    private var txtSerialNumber: EditText? = null

    /**
     * User name from input.
     */
    private var txtUserName: EditText? = null

    /**
     * User entity for storing user data.
     */
    var userEntity: UserEntity? = null

    /**
     * List of user entity for storing user data.
     */
    var userList: ArrayList<UserEntity>? = ArrayList<UserEntity>()

    /**
     * Intent extra key for the scanned activation code.
     */
    var KEY_ACTIVATION_CODE = "key_activation_code"

    /**
     * Intent extra key for the scanned serial number.
     */
    var KEY_SERIAL_NUMBER = "key_serial_number"

    /**
     * Intent extra key for the user name.
     */
    var KEY_USERNAME = "key_username"

    private val BARCODE_READER_ACTIVITY_REQUEST = 1208

    private var txtPin: EditText? = null
    private var txtPinReenter: EditText? = null
    private var ivMenu: ImageView? = null
    private var ivQRCodeScan: ImageView? = null
    private var qrScanned: Boolean = false
    private var consistencyObserver: ConsistencyObserver? = null
    private var inactivityTimer: Timer? = null
    private var listenerBinding: Foreground.Binding? = null
    var mFilter: InputFilter? = null

    /** A handler for handling Runnables  */
    val handler = Handler()

    var isSuccess : Long? = null
    var isUpdate : Int? = null
    /**
     * Value for current SDK version.
     */
    internal val currentApiVersion = android.os.Build.VERSION.SDK_INT

    /**
     * Value for last visit activity.
     */
    private var lastActivity: String? = null

    /**
     * ```
     * Instance of "myListener" is notified when app goes to background and
     * comes into foreground.
     * ```
     */
    val myListener = object : Foreground.Listener {

        override fun onBecameForeground() {
            Log.e("myListener", "onBecameForeground")
            if (AppData.loggedIn) {
                AppData.loggedIn = false
                intent = Intent(this@Reactivation, SplashScreen::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)

            }
        }

        override fun onBecameBackground() {
            Log.e("myListener", "onBecameBackground")
        }
    }

    /** ```
     * Logs the user out after the inactivity timeout.
     * ```
     */
    private val timerInactivityThread = Runnable { AppData.logout(true) }

    /**
     * ```
     * This method will call when activity instantiates.
     * It takes care of saved instance and implicitly starts
     * the "initializeView(savedInstanceState)" method.
     * ```
     *
     * @param savedInstanceState
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initializeView(savedInstanceState)
        listenerBinding = Foreground.get().addListener(myListener)
    }

    /**
     * ```
     * This method will call when activity is created.
     * It takes care of setting resource of the view, set all specified values
     * and listeners to respective controls.
     * ```
     *
     * @param savedInstanceState
     */
    private fun initializeView(savedInstanceState: Bundle?) {
        setContentView(R.layout.reactivation)
        lastActivity = intent?.getStringExtra("ACTIVITY")

        if(AppData.activityList.size > 0) {
            if(AppData.activityList[AppData.activityList.size-1] !== this) {
                AppData.activityList.add(this)
            }
        } else
            AppData.activityList.add(this)

        ivMenu = findViewById(R.id.iv_back)
        ivMenu?.setOnClickListener { v ->
            SecOVIDApplication.whichDialog = 6
            if (AppData.loggedIn) {
                Utility.showMenu(this, true, this)
            } else {
                Utility.showMenu(this, false, this)
            }
        }

        txtActivationNumber =
            findViewById<EditText>(R.id.input_activation_number)//input_activation_number

        txtUserName = findViewById<EditText>(R.id.input_username)

        txtUserName?.setOnEditorActionListener { v, actionId, event ->
            if (findViewById<View>(R.id.btn_reactivate).isEnabled) {
                findViewById<View>(R.id.btn_reactivate).performClick()
            }
            false
        }

        txtUserName?.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                (consistencyObserver as SecovidConsistencyObserver).checkUserName()
            }
        }

        txtPin = findViewById<EditText>(R.id.input_new_pin)

        txtPin!!.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                (consistencyObserver as SecovidConsistencyObserver).recheckPinConsistency()
            }
        }
        txtPinReenter = findViewById<EditText>(R.id.input_new_pin_reenter)

        txtPinReenter!!.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                (consistencyObserver as SecovidConsistencyObserver).recheckPinConsistency()
            }
        }
        Log.e("user", UserEntity().name)

        txtActivationNumber!!.typeface = Typeface.DEFAULT
        txtPin!!.typeface = Typeface.DEFAULT
        txtPinReenter!!.typeface = Typeface.DEFAULT
        txtPinReenter!!.setOnEditorActionListener { v, actionId, event ->
            if (findViewById<View>(R.id.btn_reactivate).isEnabled && !txtSerialNumber!!.isEnabled) {
                findViewById<View>(R.id.btn_reactivate).performClick()
            }
            false
        }
        //Button for submission of reactivation
        val btnReactivation = findViewById<Button>(R.id.btn_reactivate)
        if (savedInstanceState == null) {
            btnReactivation.isEnabled = false
        }

        txtSerialNumber =
            findViewById<EditText>(R.id.input_serial_number)// Serial of the SecOVID Dongle
        txtSerialNumber!!.typeface = Typeface.DEFAULT
        txtSerialNumber!!.filters = arrayOf<InputFilter>(InputFilter.AllCaps())
        txtSerialNumber!!.setOnEditorActionListener { v, actionId, event ->
            if (findViewById<View>(R.id.btn_reactivate).isEnabled) {
                findViewById<View>(R.id.btn_reactivate).performClick()
            }
            false
        }

        // SecOVID object to communicate with the dongle
        val softToken = SecOVIDsoftToken("SECOVID_" + txtSerialNumber!!.text + ".dat", applicationContext)
        // consistency observer is responsible to check the entered values for PIN, activation number and serial number
        consistencyObserver = SecovidConsistencyObserver(softToken)
        // check the format of the entered activation number
        consistencyObserver!!.addTextField(txtActivationNumber!!, "\\d{5}-\\d{5}-\\d{5}-\\d{5}", 23, true, false)
        // activation button should be enabled automatically when the SN and AC are valid
        consistencyObserver!!.addViewToDisable(findViewById<View>(R.id.btn_reactivate))
        consistencyObserver!!.addTextField(txtPin!!, "\\d{6,}", -1, true, false)

        consistencyObserver!!.addTextField(txtUserName, true, false)
        this.applyFiltername()

        consistencyObserver!!.addTextField(txtSerialNumber, "ST\\d{8}", 10, true, false)
        consistencyObserver!!.addTextFieldWithCompare(
            txtPinReenter!!,
            txtPin!!,
            false,
            "\\d{6,}",
            -1,
            true
        )

        //check for saved values
        if (null != savedInstanceState) {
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

        //Scan Barcode
        ivQRCodeScan = findViewById<ImageView>(R.id.iv_scan_fingerprint)
        ivQRCodeScan?.setOnClickListener {

            txtSerialNumber!!.setText("")
            txtActivationNumber!!.setText("")
            handler.postDelayed(object : Runnable {
                public override fun run() {
                    if (currentApiVersion >= android.os.Build.VERSION_CODES.M) {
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

        if (qrScanned) {
            txtSerialNumber!!.isEnabled = true
            txtActivationNumber!!.isEnabled = true
        }

        btnReactivation.setOnClickListener {
            try {
                SecOVIDsoftToken("SECOVID_" + txtSerialNumber!!.text + ".dat", applicationContext).doActivation(
                    txtActivationNumber?.text.toString().replace("-", ""),
                    txtPin!!.text.toString()
                )
                DatabaseOperations("getAll",this@Reactivation).execute();
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(applicationContext, getString(R.string.something_wrong), Toast.LENGTH_LONG).show()
            }
        }
    }

    fun applyFiltername()
    {
        var canEnterSpace:Boolean = false

        mFilter = InputFilter { source, start, end, dest, dstart, dend ->
            canEnterSpace = txtUserName?.text.toString() != ""
            var nameStr = ""
            for (i in start until end) {
                val c = source!![i]

                if (canEnterSpace) {
                    nameStr += c
                } else {

                    if (Character.isSpaceChar(c)) {
                        if (nameStr != "") nameStr += c
                    } else {
                        nameStr += c
                    }
                }
            }
            nameStr
        }

        txtUserName?.setFilters(arrayOf(mFilter))

    }

    /**
     * This method will call when permission is granted by the user.
     *
     * @param requestCode specified code while requesting permission.
     * @param perms @NotNull list of specified permission
     */
    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        if (requestCode != 102) {
            launchBarCodeActivity()
        }
    }

    /**
     * This method will call when permission is denied by the user.
     *
     * @param requestCode specified code while requesting permission.
     * @param perms @NotNull list of specified permission
     */
    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        if (!EasyPermissions.hasPermissions(applicationContext, Manifest.permission.CAMERA)) {
            EasyPermissions.requestPermissionsWithoutRational(
                this, this,
                getString(R.string.permission_camera),
                102, Manifest.permission.CAMERA
            )
        }
    }

    /**
     * This method will call when requested permission are granted.
     *
     * @param requestCode  The request code passed in
     * @param permissions  @NonNull  The requested permissions.
     * @param grantResults  @NonNull  The grant results for the corresponding permissions which is either [     ][PackageManager.PERMISSION_GRANTED] or [PackageManager.PERMISSION_DENIED].
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * This method will launch [SimpleScannerActivity] when user clicks on Scan Barcode icon to scan the QR Code.
     */
    private fun launchBarCodeActivity() {
        val intent = Intent(this, SimpleScannerActivity::class.java)
        startActivityForResult(intent, BARCODE_READER_ACTIVITY_REQUEST)
    }

    /**
     * ```
     * This method will call when activity visibility is changed
     * to visible for user. It starts inactivity timer for logged
     * user.
     * ```
     */
    public override fun onResume() {
        super.onResume()
        if (AppData.loggedIn)
            startInactivityTimeout()
        if (Utility.isAppInBackground(applicationContext)) {
            AppData.activityList.remove(this)
        }
    }

    /**
     * ```
     * It calls when activity is finishing or being destroyed by the
     * system to reclaim space.
     * ```
     */
    override fun onDestroy() {
        super.onDestroy()
        AppData.activityList.remove(this)
        if (listenerBinding != null)
            listenerBinding!!.unbind()
    }

    public override fun onPause() {
        super.onPause()
        inactivityTimer?.cancel() // cancel inactivity timer on activity visibility changed
        if (!this@Reactivation.isFinishing && Utility.mainMenuDialog != null && Utility.mainMenuDialog?.isShowing!!) {
            Utility.mainMenuDialog?.dismiss()
        }
    }

    /**
     * Check permission for CAMERA.
     */
    @AfterPermissionGranted(102)
    fun CheckForCameraPermission() {
        if (EasyPermissions.hasPermissions(applicationContext, Manifest.permission.CAMERA)) {
            // Already have permission, do the thing
            launchBarCodeActivity()
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(
                this,
                getString(R.string.permission_camera),
                102,
                Manifest.permission.CAMERA
            )
        }
    }

    /**
     * This method initializes the contents of the Activity's standard options menu.
     */
    public override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.activity_main, menu)
        return true
    }

    /**
     * This method makes the camera item visible before the options menu is shown.
     */
    public override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)
        val mCamera = menu.findItem(R.id.menu_camera)
        mCamera.isVisible = true
        return true
    }

    /**
     * This method is called whenever an item in options menu is selected.
     */
    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        super.onOptionsItemSelected(item)
        return true
    }

    public override fun onBackPressed() {
        super.onBackPressed()
        if (lastActivity == "LoginActivity") {
            AppData.loggedIn = false
            startActivity(Intent(this@Reactivation, LoginActivity::class.java))

        }

        finish()
    }

    /**
     * This method is called whenever a call to a child activity was finished.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode != android.app.Activity.RESULT_OK) {
            Toast.makeText(this, getString(R.string.error_scan), Toast.LENGTH_SHORT).show()
            return
        }

        when (requestCode) {
            BARCODE_READER_ACTIVITY_REQUEST -> if (data != null) {
                try {
                    if (!TextUtils.isEmpty(data.getStringExtra(KEY_ACTIVATION_CODE)))
                        txtActivationNumber!!.setText(data.getStringExtra(KEY_ACTIVATION_CODE))
                    else
                        txtActivationNumber!!.setText("")

                    if (!TextUtils.isEmpty(data.getStringExtra(KEY_SERIAL_NUMBER)))
                        txtSerialNumber!!.setText(data.getStringExtra(KEY_SERIAL_NUMBER))
                    else
                        txtSerialNumber!!.setText("")
                    qrScanned= true;
                } catch (e: Exception) {
                    MessageDialog.showMessageDialog(
                        this,
                        getString(R.string.wrong_qr_code),
                        getString(R.string.btn_ok),
                        DialogInterface.OnClickListener { di, i ->
                            if (currentApiVersion >= android.os.Build.VERSION_CODES.M) {
                                CheckForCameraPermission()
                            } else {
                                launchBarCodeActivity()
                            }
                        })
                }
            }
        }
    }

    /**
     * This method restarts the inactivity timer for logged user.
     */
    private fun startInactivityTimeout() {
        if (inactivityTimer != null) {
            inactivityTimer!!.cancel()
        }
        inactivityTimer = Timer()
        val task = object : TimerTask() {
            public override fun run() {
                this@Reactivation.timerInactivity()
            }
        }
        inactivityTimer!!.schedule(task, SecOVIDConst.INACTIVITY_TIMEOUT.toLong())
    }

    /** ```
     * This method runs the logout on the UI thread after the inactivity timeout.
     * ```
     */
    protected fun timerInactivity() {
        runOnUiThread(timerInactivityThread)// Logout on activity timeout in background
    }

    private fun goToNextScreen() {
        MessageDialog.showMessageDialog(
            this,
            getString(R.string.reactivation_successfully),
            getString(R.string.btn_ok),
            DialogInterface.OnClickListener{ di, i ->
                if (AppData.loggedIn) {
                    // send info to the main screen (generate a first OTP right away)
                    val intent = Intent(this@Reactivation, MainActivity::class.java)
                    intent.putExtra("PIN", txtPin!!.text.toString())
                    intent.putExtra("GENERATE_OTP", true)
                    startActivity(intent)

                } else {
                    // not logged in, go back to the login screen
                    val intent = Intent(this@Reactivation, LoginActivity::class.java)
                    startActivity(intent)
                }
                finish()
            })
    }

    fun clearAll(){
        txtUserName?.setText("")
        txtSerialNumber?.setText("")
        txtPin?.setText("")
        txtPinReenter?.setText("")
        txtActivationNumber?.setText("")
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
        if(userList!=null) {
            val userDao = DatabaseClient.getInstance(applicationContext).appDatabase?.userDao()
            userList?.clear()
            userList?.addAll(userDao!!.getAll())
        }
        if(userList!=null && userList!!.size > 0)
            AppData.moreThan1UserExists = true
        else
            AppData.moreThan1UserExists = false
    }

    override fun onCallAfterGetAllFunction() {
        if(userList!=null && userList!!.any { it.tokenSerialNumber.equals(txtSerialNumber?.text.toString(),false) }) {
            DatabaseOperations(
                "getUser",
                this@Reactivation
            ).execute()
        } else {
            DatabaseOperations("insert",this@Reactivation).execute();
        }

    }

    override fun onCallBeforeInsertFunction() {
    }

    override fun onCallInsertFunction() {
        val user = UserEntity()
        user.name = txtUserName?.text.toString()
        user.tokenSerialNumber = txtSerialNumber?.text.toString()
        user.pin = txtPin?.text.toString()
        user.useBiometric = "0"
        user.biometricType =""
        user.activationCode = txtActivationNumber?.text.toString()
        user.fileName = "SECOVID_"+ txtSerialNumber?.text.toString()+".dat"
        val userDao = DatabaseClient.getInstance(applicationContext).appDatabase?.userDao()
        isSuccess = userDao!!.insert(user)
    }

    override fun onCallAfterInsertFunction() {
        if(isSuccess!! > 0 ) {
            isSuccess = 0
            goToNextScreen()
        } else {
            Toast.makeText(applicationContext,getString(R.string.something_wrong),Toast.LENGTH_LONG).show()
        }
    }

    override fun onCallBeforeGetUserFunction() {
    }

    override fun onCallGetUserFunction() {
        userEntity = userList?.firstOrNull { it.tokenSerialNumber.equals(txtSerialNumber?.text.toString(),false) }
    }

    override fun onCallAfterGetUserFunction() {
        if(userEntity!=null) {
            DatabaseOperations(
                "update",
                this@Reactivation
            ).execute()
        }
    }

    override fun onCallBeforeUpdateFunction() {
    }

    override fun onCallUpdateFunction() {
        userEntity?.name = txtUserName?.text.toString()
        userEntity?.pin = txtPin?.text.toString()
        userEntity?.useBiometric = "0"
        userEntity?.biometricType =""
        userEntity?.activationCode = txtActivationNumber?.text.toString()
        userEntity?.tokenSerialNumber = txtSerialNumber?.text.toString()
        userEntity?.fileName = "SECOVID_"+ txtSerialNumber?.text.toString()+".dat"
        val userDao = DatabaseClient.getInstance(applicationContext).appDatabase?.userDao()
        isUpdate = userDao!!.update(userEntity!!)
    }

    override fun onCallAfterUpdateFunction() {
        if (isUpdate!! > 0) {
            isUpdate = 0
            goToNextScreen()
        }
        else
            Toast.makeText(applicationContext,getString(R.string.something_wrong), Toast.LENGTH_LONG).show()
    }

    override fun onCallProgressUpdateFunction() {
    }

    override fun onCallGetProgressUserFunction() {
    }


}
