/*
 * Keeps process-wide app state in one enum instance and wraps the private SharedPreferences file
 * named SecOVID. closeApp finishes the activities held in activityList, and logout also opens
 * either UserListActivity or LoginActivity depending on moreThan1UserExists. A value under the PIN
 * key is never stored as given: setPreference and setPreferenceAES store the lowercase hex of its
 * SHA-256 digest, and isPinOk recomputes that digest to compare. The AES helpers delegate to
 * AESUtils and turn any exception into an empty string.
 */
package com.selrira.secovid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.selrira.secovid.utilities.AESUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * The single INSTANCE constant means these fields are shared by every caller in the process.
 */
public enum AppData {
    INSTANCE;

    /**
     * logout and closeApp act only on activities present here, finishing them from the last index
     * down, and logout uses index 0 as the context for starting the next screen.
     */
    public ArrayList<Activity> activityList = new ArrayList<>();
    public boolean loggedIn = false;
    public boolean moreThan1UserExists = false;
    public boolean addUser = false;

    /**
     * Does nothing when the list is empty. Activities are finished but not removed from the list,
     * so index 0 can still launch the next screen afterwards; sessionClosed only adds a
     * SESSION_CLOSED extra set to true.
     */
    public void logout(boolean sessionClosed) {
        if (activityList != null && activityList.size() > 0) {
            for (int i = INSTANCE.activityList.size() - 1; i >= 0; i--) {
                INSTANCE.activityList.get(i).finish();
            }

            if (moreThan1UserExists) {
                Intent userIntent = new Intent(INSTANCE.activityList.get(0), UserListActivity.class);
                if (sessionClosed) {
                    userIntent.putExtra("SESSION_CLOSED", true);
                }
                INSTANCE.activityList.get(0).startActivity(userIntent);
            } else {
                Intent loginIntent = new Intent(INSTANCE.activityList.get(0), LoginActivity.class);
                if (sessionClosed) {
                    loginIntent.putExtra("SESSION_CLOSED", true);
                }
                INSTANCE.activityList.get(0).startActivity(loginIntent);
            }
        }
    }

    public void closeApp() {
        if (activityList != null && activityList.size() > 0) {
            for (int i = activityList.size() - 1; i >= 0; i--) {
                activityList.get(i).finish();
            }
        }
    }

    public void setPreference(Context myContext, String key, String value) {
        SharedPreferences sharedPreferences;
        SharedPreferences.Editor editor;
        // Mode 0 is Context.MODE_PRIVATE, and every method here opens the same SecOVID file, so
        // keys written by one are visible to the others.
        sharedPreferences = myContext.getSharedPreferences("SecOVID", 0);
        if (sharedPreferences != null) {
            editor = sharedPreferences.edit();
            // Only the PIN key is hashed: any PIN, say 123456, is stored as a 64-character hex
            // string because SHA-256 yields 32 bytes.
            if (key.equals(SecOVIDConst.PREFERENCE_PIN)) {
                if (editor != null) {
                    editor.putString(key, toHex(encryptPin(value)));
                    // commit writes synchronously, so a following getPreference or isPinOk sees
                    // the new value at once.
                    editor.commit();
                }
            } else if (editor != null) {
                editor.putString(key, value);
                editor.commit();
            }
        }
    }

    public void clearPreferences(Context context) {
        SharedPreferences sharedPreferences;
        SharedPreferences.Editor editor;
        sharedPreferences = context.getSharedPreferences("SecOVID", 0);
        // Removes every key, including the stored PIN hash, so isPinOk returns false until a PIN
        // is set again.
        editor = sharedPreferences.edit();
        editor.clear();
        editor.commit();
    }

    public Boolean containsKey(Context context, String key) {
        SharedPreferences sharedPreferences;
        sharedPreferences = context.getSharedPreferences("SecOVID", 0);
        if (sharedPreferences.contains(key)) {
            return true;
        } else
            return false;
    }

    public void removePreference(Context context, String key) {
        SharedPreferences sharedPreferences;
        SharedPreferences.Editor editor;
        sharedPreferences = context.getSharedPreferences("SecOVID", 0);
        editor = sharedPreferences.edit();
        editor.remove(key);
        editor.commit();
    }

    public void setPreferenceBoolean(Context myContext, String key, Boolean value) {
        SharedPreferences sharedPreferences;
        SharedPreferences.Editor editor;
        sharedPreferences = myContext.getSharedPreferences("SecOVID", 0);
        if (sharedPreferences != null) {
            editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putBoolean(key, value);
                editor.commit();
            }
        }
    }

    /**
     * Returns false when no PIN is stored. Otherwise it hashes the candidate exactly as
     * setPreference does and compares the two hex strings.
     */
    public boolean isPinOk(Context context, String pin) {
        String pinEnc = getPreference(context, SecOVIDConst.PREFERENCE_PIN, "");
        if (pinEnc == null || TextUtils.isEmpty(pinEnc))
            return false;
        String newPinEnc = toHex(encryptPin(pin));
        return newPinEnc.equals(pinEnc);
    }

    /**
     * Produces a 32-byte SHA-256 digest of the string's default-charset bytes.
     */
    private byte[] encryptPin(String str) {
        byte[] output = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            output = md.digest(str.getBytes());
        } catch (NoSuchAlgorithmException e) {
            output = str.getBytes();
        }
        return output;
    }

    public String toHex(byte[] data) {
        StringBuffer sb = new StringBuffer();
        int i;

        for (i = 0; i != data.length; i++) {
            // Masking with 0xff maps a signed byte to 0–255. For example, byte -81 gives v=175,
            // whose high nibble 10 maps to 'a' and low nibble 15 to 'f', so it appends af.
            int v = data[i] & 0xff;

            sb.append("0123456789abcdef".charAt(v >> 4));
            sb.append("0123456789abcdef".charAt(v & 0xf));
        }

        return sb.toString();
    }

    /**
     * Behaves like setPreference: the PIN key is stored as a hex SHA-256 digest, and any other
     * value is stored as passed in.
     */
    public void setPreferenceAES(Context myContext, String key, String value) {
        SharedPreferences sharedPreferences;
        SharedPreferences.Editor editor;

        sharedPreferences = myContext.getSharedPreferences("SecOVID", 0);
        if (sharedPreferences != null) {
            editor = sharedPreferences.edit();
            if (key.equals(SecOVIDConst.PREFERENCE_PIN)) {
                if (editor != null) {
                    editor.putString(key, toHex(encryptPin(value)));
                    editor.commit();
                }
            } else if (editor != null) {
                editor.putString(key, value);
                editor.commit();
            }
        }
    }

    /**
     * Any exception is printed and yields an empty string.
     */
    public String encryptAESString(String val) {
        String encrypted = "";
        try {
            encrypted = AESUtils.encrypt(val);
            Log.d("TEST", "encrypted");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encrypted;
    }

    /**
     * Any exception is printed and yields an empty string.
     */
    public String decryptAESString(String val) {
        String decrypted = "";
        try {
            decrypted = AESUtils.decrypt(val);
            Log.d("TEST", "decrypted");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decrypted;
    }

    public String getPreference(Context myContext, String key, String defaultvalue) {
        SharedPreferences sharedPreferences;
        String str;
        sharedPreferences = myContext.getSharedPreferences("SecOVID", 0);
        // A null default is replaced by the empty string, so a missing key returns an empty string
        // rather than null.
        if (defaultvalue == null)
            str = sharedPreferences.getString(key, "");
        else
            str = sharedPreferences.getString(key, defaultvalue);

        return str;
    }

    /**
     * A missing key reads as false.
     */
    public Boolean getPreferenceBoolean(Context myContext, String key) {
        SharedPreferences sharedPreferences;
        Boolean retVal;
        sharedPreferences = myContext.getSharedPreferences("SecOVID", 0);
        if (sharedPreferences != null) {
            retVal = sharedPreferences.getBoolean(key, false);
            return retVal;
        } else
            return false;
    }

}
