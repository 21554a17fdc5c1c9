/*
 * Launch screen that decides where the app goes next, based on saved preferences, a token file and
 * the stored user records. onCreate reads the stored activation code and serial number. After 500
 * ms it checks for the token file and runs either an "insert" or a "getAll" DatabaseOperations
 * with this activity as the DatabaseInterface callback. The insert callbacks share userEntity,
 * oldUserEntity and isSuccess, and the getAll callbacks share userList. Each after-step reads what
 * its matching step left in those fields, so it must run after that step. The after-steps open the
 * login, user list or activation screen.
 */
package com.selrira.secovid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.selrira.secovid.interfaces.DatabaseInterface;
import com.selrira.secovid.room.DatabaseClient;
import com.selrira.secovid.room.DatabaseOperations;
import com.selrira.secovid.room.UserEntity;
import com.selrira.secovid.utilities.Utility;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Main Splash Screen Activity.
 */

public class SplashScreen extends Activity implements DatabaseInterface {
    private boolean displaySplash = true;
    /* Duration of wait **/
    private int splashDuration = 1000;
    /**
     * Both default to "" and stay so when their preference is absent or empty, and an empty
     * activationcode later selects the getAll path instead of insert.
     */
    public String activationcode = "",serialnumber="";
    /**
     * userEntity holds a record built for insertion; oldUserEntity holds the record already stored
     * under the same activation code, or null.
     */
    UserEntity userEntity = null,oldUserEntity=null;
    /**
     * Result of the DAO insert; it stays 0 when no insert ran, and onCallAfterInsertFunction
     * treats only values above 0 as a new record.
     */
    Long isSuccess = 0L;
    /**
     * Filled by onCallGetAllFunction and read by onCallAfterGetAllFunction; it is only appended
     * to, never cleared.
     */
    ArrayList<UserEntity> userList = new ArrayList<>();

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.splash);

        // Each launch resets the shared activity list and the logged-in flag before anything else
        // runs.
        AppData.INSTANCE.activityList = new ArrayList<>();
        AppData.INSTANCE.loggedIn = false;

        // The code is taken only when the key exists and its decrypted value is neither null nor
        // empty; any other outcome leaves activationcode as "".
        if (AppData.INSTANCE.containsKey(getApplicationContext(), "ACTIVATIONCODE") && AppData.INSTANCE.decryptAESString(AppData.INSTANCE.
                getPreference(getApplicationContext(), "ACTIVATIONCODE", "")) != null && !TextUtils.isEmpty(
                AppData.INSTANCE.decryptAESString(
                        AppData.INSTANCE.
                                getPreference(getApplicationContext(), "ACTIVATIONCODE", "")))) {

            activationcode = AppData.INSTANCE.decryptAESString(AppData.INSTANCE.
                    getPreference(getApplicationContext(), "ACTIVATIONCODE", ""));
        }


        // Only the raw stored value is checked for the serial number. Whatever decryptAESString
        // returns for it is kept as is.
        if (AppData.INSTANCE.getPreference(getApplicationContext(), "SERIALNUMBER_AES", "") != null && !TextUtils.isEmpty(
                AppData.INSTANCE.getPreference(getApplicationContext(), "SERIALNUMBER_AES", ""))) {

            serialnumber = AppData.INSTANCE.decryptAESString(AppData.INSTANCE.
                    getPreference(getApplicationContext(), "SERIALNUMBER_AES", ""));
        }


    /* After a short delay, check for the token file and start the
     * matching database operation.*/
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            // Opening and closing the token file serves only as an existence test; a
            // FileNotFoundException or any other IOException leaves fileexists false.
            @Override
            public void run() {
                boolean fileexists = false;
                Log.e("login", "run");

                try {
                    openFileInput(SecOVIDConst.TOKEN_FILE_NAME).close();
                    fileexists = true;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Log.e("login", "activationcode present " + !TextUtils.isEmpty(activationcode) + " && filefound is " + fileexists);
                // Only a present token file together with a non-empty activation code leads to
                // insert. Example: a launch right after activation, with both present, inserts the
                // user. A later launch, after onCallAfterInsertFunction has cleared
                // ACTIVATIONCODE, lists the users instead. A missing file always lists the users.
                if (fileexists) {
                    if (activationcode != null && !TextUtils.isEmpty(activationcode)) {
                        Log.e("login", "splash insert");
                        new DatabaseOperations("insert", SplashScreen.this).execute();
                    } else {
                        Log.e("login", "splash getall");
                        new DatabaseOperations("getAll", SplashScreen.this).execute();
                    }
                } else {
                    Log.e("login", "splash file not found");
                    new DatabaseOperations("getAll", SplashScreen.this).execute();
                }
            }
        }, 500);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public boolean onTouchEvent(MotionEvent evt) {
        // Only a finger-down action changes the flag, and every touch event is reported as
        // consumed.
        if (evt.getAction() == MotionEvent.ACTION_DOWN) {
            displaySplash = false;
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key is reported as unhandled, and the Activity's default key handling is not
        // invoked.
        return false;
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        Log.e("login", "Splash Screen onPointerCaptureChanged() ");

    }

    @Override
    public void onCallInsertFunction() {

        // Looks up a stored user by the activation code and inserts a new one only when no
        // matching record exists. The new record gets an empty name and biometric type, biometrics
        // off as "0", the token file name, the PIN decrypted from PIN_AES and the serial number
        // read in onCreate.
        if (activationcode != null && !TextUtils.isEmpty(activationcode)) {
            Log.e("login", "Splash Screen onCallInsertFunction() activationcode present");
            oldUserEntity = DatabaseClient.Companion.getInstance(getApplicationContext()).getAppDatabase().userDao().getUser(activationcode);


            // A null record, a null code or an empty code all count as no stored user.
            if (oldUserEntity == null || oldUserEntity.getActivationCode() == null || TextUtils.isEmpty(oldUserEntity.getActivationCode())) {
                Log.e("login", "onCallInsertFunction() oldUserEntity not found and insert new one");

                userEntity = new UserEntity();
                userEntity.setName("");
                userEntity.setActivationCode(activationcode);
                userEntity.setBiometricType("");
                userEntity.setFileName(SecOVIDConst.TOKEN_FILE_NAME);
                userEntity.setPin(AppData.INSTANCE.decryptAESString(AppData.INSTANCE.
                        getPreference(getApplicationContext(), "PIN_AES", "")));
                userEntity.setUseBiometric("0");
                userEntity.setTokenSerialNumber(serialnumber);

                if (userEntity != null) {
                    isSuccess = DatabaseClient.Companion.getInstance(getApplicationContext()).getAppDatabase().userDao().insert(userEntity);
                }

            } else {
                Log.e("login", "oldUserEntity found ");

                // When codes match, the stored record is reused and nothing is inserted, so
                // isSuccess stays 0 and the after-step takes the oldUserEntity branch.
                if (oldUserEntity.getActivationCode().equals(activationcode)) {
                    Log.e("login", "oldUserEntity.getActivationCode().equals ");

                } else {
                    Log.e("login", "oldUserEntity.getActivationCode().equals not ");

                    userEntity = new UserEntity();
                    userEntity.setName("");
                    userEntity.setActivationCode(activationcode);
                    userEntity.setBiometricType("");
                    userEntity.setFileName(SecOVIDConst.TOKEN_FILE_NAME);
                    userEntity.setPin(AppData.INSTANCE.decryptAESString(AppData.INSTANCE.
                            getPreference(getApplicationContext(), "PIN_AES", "")));
                    userEntity.setUseBiometric("0");
                    userEntity.setTokenSerialNumber(serialnumber);


                    if (userEntity != null) {
                        isSuccess = DatabaseClient.Companion.getInstance(getApplicationContext()).getAppDatabase().userDao().insert(userEntity);
                    }

                }
            }
        }

    }

    @Override
    public void onCallAfterInsertFunction() {
        Log.e("login", "Splash Screen onCallAfterInsertFunction() ");
        // Example outcomes: a fresh insert returning row id 5 clears preferences and opens login
        // with the new user. A matched stored record opens login with that record. An insert
        // returning 0 with no stored record falls to the userEntity branch.
        if (isSuccess > 0) {
            Log.e("login", "splash isSuccess" + isSuccess);

            // The stored activation code is emptied, removed and the preferences cleared, so a
            // later onCreate finds no code and the next launch takes the getAll path.
            AppData.INSTANCE.setPreference(getApplicationContext(), "ACTIVATIONCODE", "");
            AppData.INSTANCE.removePreference(getApplicationContext(), "ACTIVATIONCODE");
            AppData.INSTANCE.clearPreferences(getApplicationContext());
            AppData.INSTANCE.moreThan1UserExists = false;
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            intent.putExtra("user_detail", Utility.Companion.setUserDetails(userEntity));
            // Together these flags make the login screen the root of a new task, with the splash
            // screen and earlier activities dropped from the back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

        } else if (oldUserEntity != null) {
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            intent.putExtra("user_detail", Utility.Companion.setUserDetails(oldUserEntity));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else if (userEntity != null) {
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            intent.putExtra("user_detail", Utility.Companion.setUserDetails(userEntity));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void onCallDeleteFunction() {
        Log.e("login", "Splash Screen onCallDeleteFunction() ");

    }

    @Override
    public void onCallAfterDeleteFunction() {
        Log.e("login", "Splash Screen onCallAfterDeleteFunction() ");

    }

    @Override
    public void onCallUpdateFunction() {
        Log.e("login", "Splash Screen onCallUpdateFunction() ");

    }

    @Override
    public void onCallAfterUpdateFunction() {
        Log.e("login", "Splash Screen onCallAfterUpdateFunction() ");

    }

    @Override
    public void onCallGetAllFunction() {
        Log.e("login", "Splash Screen onCallDeleteFunction() ");
        // The DAO result is appended to userList for onCallAfterGetAllFunction to route on.
        userList.addAll(DatabaseClient.Companion.getInstance(getApplicationContext()).getAppDatabase().userDao().getAll());

    }

    @Override
    public void onCallAfterGetAllFunction() {
        Log.e("login", "Splash Screen onCallDeleteFunction() ");

        // Routing by record count: none opens Activation, exactly one opens login with that user,
        // and more than one opens the user list. The moreThan1UserExists flag is set true only in
        // the last case.
        if (userList != null && userList.size() > 0) {
            Log.e("login", "Splash Screen onCallDeleteFunction() userList.size() " + userList.size());

            //if only one user exists, go directly to the login
            if (userList.size() == 1) {
                AppData.INSTANCE.moreThan1UserExists = false;
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                intent.putExtra("user_detail", Utility.Companion.setUserDetails(userList.get(0)));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else if (userList.size() > 1) {
                AppData.INSTANCE.moreThan1UserExists = true;
                Intent intent = new Intent(getApplicationContext(), UserListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

            }
        } else {
            AppData.INSTANCE.moreThan1UserExists = false;
            Intent intent = new Intent(getApplicationContext(), Activation.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }

        // The splash screen ends after every getAll outcome, since each branch above has already
        // started the next screen.
        finish();


    }

    @Override
    public void onCallGetUserFunction() {
        Log.e("login", "Splash Screen onCallGetUserFunction() ");

    }

    @Override
    public void onCallAfterGetUserFunction() {
        Log.e("login", "Splash Screen onCallAfterGetUserFunction() ");

    }


    @Override
    public void onCallBeforeInsertFunction() {
        Log.e("login", "Splash Screen onCallBeforeInsertFunction() ");

    }

    @Override
    public void onCallBeforeDeleteFunction() {
        Log.e("login", "Splash Screen onCallBeforeDeleteFunction() ");

    }

    @Override
    public void onCallBeforeUpdateFunction() {
        Log.e("login", "Splash Screen onCallDeleteFunction() ");
    }

    @Override
    public void onCallBeforeGetAllFunction() {
        Log.e("login", "Splash Screen onCallBeforeGetAllFunction() ");

    }

    @Override
    public void onCallBeforeGetUserFunction() {
        Log.e("login", "Splash Screen onCallBeforeGetUserFunction() ");

    }

    @Override
    public void onCallProgressUpdateFunction() {
        Log.e("login", "Splash Screen onCallProgressUpdateFunction() ");

    }

    @Override
    public void onCallGetProgressUserFunction() {
        Log.e("login", "Splash Screen onCallGetProgressUserFunction() ");

    }

    @Override
    public void onCallDeleteAllFunction() {
        Log.e("login", "Splash Screen onCallDeleteAllFunction() ");

    }

    @Override
    public void onCallAfterDeleteAllFunction() {
        Log.e("login", "Splash Screen onCallAfterDeleteAllFunction() ");
    }

}
