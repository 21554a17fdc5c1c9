package com.selrira.secovid;

import android.app.Activity;
import android.content.Context;

import java.io.UnsupportedEncodingException;

/*
    This class performs the tasks of the token generation algorithm.
      There are the following independent operations:
    - Activation verifies the activation code and stores the new PIN.
      A file is created which holds the wrong PIN counter, the seed
      and the encrypted separator char (":"), key3DES and marker text.
    - PIN verification checks the PIN against the stored data.
    - GetNextOTP generates a new OTP.
    - ChangePIN stores the token data under a new PIN.
 */
public class SecOVIDsoftToken extends Activity {

    // Data fields for the SecOVID tokens
    public byte errorCode;
    // Used for 3DES
    private SecOVIDDESede des3Engine;
    // stores 3DES key
    private byte[] key3DES;
    // stores seed
    private byte[] seed;
    private SecOVIDrecordStore recordStore;
    private String[] imeiKey = new String[]{
            "IMEI",                // Standard IMEI
            "phone.imei",          // Standard IMEI
            "com.siemens.imei",    // Siemens IMEI
            "com.samsung.imei",    // Samsung IMEI
            "com.sonyericsson.imei", // Sony Ericsson IMEI
            "com.motorola.IMEI",   // Motorola IMEI
            "com.nokia.IMEI"                        // Nokia IMEI
    };

    public SecOVIDsoftToken() {
        des3Engine = new SecOVIDDESede();
        seed = new byte[8];
        key3DES = new byte[24];
    }

    public SecOVIDsoftToken(String recordStoreName, Context con) {
        recordStore = new SecOVIDrecordStore(recordStoreName, con);
        des3Engine = new SecOVIDDESede();
        seed = new byte[8];
        key3DES = new byte[24];
    }

    // Returns whether the token file already exists
    public boolean tokenFileExists() {
        return recordStore.fileExists();
    }

    // Creates token data for the first use like seed and 3DES key and store
    public boolean createTokenData(String activationCode, String newPIN) {
        boolean result = false;

        // calculate seed and 3des key
        calculateSeedAnd3DESkey(activationCode);
        // write to record store
        if (!writeTokenData(newPIN))
            return false;

        // preparing return value
        result = true;
        return result;
    }

    // Split the activation code into two parts
    private void calculateSeedAnd3DESkey(String activationCode) {
        byte[] key1 = new byte[8];
        byte[] key2 = new byte[8];
        byte[] hash1;
        byte[] hash2;
        byte[] activationCodeBytes;

        // split activation code into two blocks
        try {
            activationCodeBytes = activationCode.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            activationCodeBytes = activationCode.getBytes();
        }
        System.arraycopy(activationCodeBytes, 0, key1, 0, 8);
        System.arraycopy(activationCodeBytes, 8, key2, 0, 8);

        // generate hashs of the activation code blocks
        SecOVIDsha1Algorithm sha1 = new SecOVIDsha1Algorithm();
        hash1 = sha1.calcSHA1(key1);
        hash2 = sha1.calcSHA1(key2);

        // get 3DES key
        System.arraycopy(hash1, 0, key3DES, 0, 12);
        System.arraycopy(hash2, 8, key3DES, 12, 12);

        // get seed
        for (byte i = 0; i < 8; i++)
            seed[i] = (byte) (hash1[i + 12] ^ hash2[i]);
    }

    // Generates the next OTP after the PIN is verified
    public String getNextOTP(String PIN) {
        String OTP = "";
        // Check if PIN is correct
        if (verifyPIN(PIN) == false)
            return "";

        des3Engine.initEncrypt(key3DES);
        byte[] temp = new byte[8];
        des3Engine.encrypt_ECB(seed, temp);
        // Update seed with calculated one
        System.arraycopy(temp, 0, seed, 0, 8);
        // Refresh data in record store; without it the same OTP would come again
        if (!writeTokenData(PIN))
            return "";

        // Create OTP
        for (int i = 0; i < 8; i++) {
            OTP += (char) ((temp[i] & 0xFF) % 10 + '0');
        }

        return OTP;
    }

    // Returns the wrong PIN counter stored in the record store
    public byte getWrongPINcounter() {
        byte[] tempDat = recordStore.read();
        if (tempDat == null)
            return 0;
        return tempDat[0];
    }

    // Verifies PIN against the stored token data
    public boolean verifyPIN(String PIN) {
        this.errorCode = SecOVIDconstants.ERROR_CODE_SUCCESS;
        // PIN must have at least 6 characters
        if (PIN.length() < SecOVIDconstants.MIN_LEN_PIN)
            return false;
        // Check is there a record store
        if (recordStore == null)
            return false;

        byte[] tempData = recordStore.read();
        if (tempData == null)
            return false;

        // Extract seed as it may be changing during consecutive hashes
        System.arraycopy(tempData, 1, seed, 0, 8);

        byte[] plainText = new byte[32];
        byte[] encryptedText = new byte[32];
        // tempData = [WrongPinCounter:seed:3DeskeySeedTrademarkByteCombination]
        // 3DeskeySeedTrademarkByteCombination = [key:TradeMarkText]
        System.arraycopy(tempData, 9, encryptedText, 0, 32);
        // Calculate initial 3DES key from PIN
        // It is again done by combination of PIN and IMEI number
        des3Engine.initDecrypt(calculateKeyFromPIN(PIN));
        des3Engine.decrypt_CBC(encryptedText, plainText);

        String trademark = new String(plainText, 25, 7);

        if (plainText[0] == ':' && trademark.endsWith(":TOKEN:")) {
            // Everything is correct now get out the 3DES key
            System.arraycopy(plainText, 1, key3DES, 0, 24);
            // Passed verification, return true
            return true;
        } else {
            // PIN failed, subtract one from the wrong PIN counter
            tempData[0] = (byte) (tempData[0] - 1);
            // set error code to 111 (wrong PIN)
            this.errorCode = SecOVIDconstants.ERROR_CODE_WRONG_PIN;
            // write to record store
            recordStore.write(tempData);
            // Verification failed, return false
            return false;
        }
    }

    // Deletes the token file
    public void deleteUser() {
        recordStore.erase();
    }

    // Writes data to record store after checking
    private boolean writeTokenData(String newPIN) {

        byte[] tokenStoreData = new byte[41];
        // byte 0 is the wrong PIN counter
        tokenStoreData[0] = SecOVIDconstants.MAX_WRONG_PIN_ENTRY;
        // bytes 1-8 are the seed
        System.arraycopy(seed, 0, tokenStoreData, 1, 8);
        byte[] cryptedTokenStoreData = new byte[32];
        byte[] decryptedTokenStoreData = new byte[32];
        // append token data
        decryptedTokenStoreData[0] = ':';
        System.arraycopy(key3DES, 0, decryptedTokenStoreData, 1, 24);
        System.arraycopy((new String(":TOKEN:")).getBytes(),
                0,
                decryptedTokenStoreData,
                25,
                7);

        // set initial TDES key from PIN and IMEI
        des3Engine.initEncrypt(calculateKeyFromPIN(newPIN));
        // encrypt token data
        des3Engine.encrypt_CBC(decryptedTokenStoreData, cryptedTokenStoreData);
        // combine token data
        System.arraycopy(cryptedTokenStoreData, 0, tokenStoreData, 9, 32);
        // write now
        if (!recordStore.write(tokenStoreData)) {
            this.errorCode = recordStore.errorCode;
            return false;
        }
        return true;
    }

    // Changes PIN and write data to the record store
    public boolean changePIN(String oldPIN, String newPIN) {
        if (verifyPIN(oldPIN) != true)
            return false;
        else
            return writeTokenData(newPIN);
    }

    // Calculates symmetric key for the 3DES from PIN
    public byte[] calculateKeyFromPIN(String PIN) {

        byte[] keyData = new byte[24];
        byte[] tempData = (PIN + PIN).getBytes();
        for (byte i = 0; i < 8; i++) {
            keyData[i] = (byte) (tempData[i] << 1);
        }
        System.arraycopy(keyData, 0, keyData, 8, 8);
        System.arraycopy(keyData, 0, keyData, 16, 8);

        xorWithIMEInumber(keyData);
        return keyData;
    }

    // Combines the key data with the IMEI number, if one is available
    private void xorWithIMEInumber(byte[] keyData) {

        int i;
        String IMEIstr = getIMEInumber();
        if (IMEIstr == null)
            return;

        byte[] imeiBytes = IMEIstr.getBytes();
        int iLen = imeiBytes.length;
        if (iLen > 24)
            iLen = 24;

        for (i = 0; i < iLen; i++) {
            keyData[i] = (byte) (keyData[i] ^ imeiBytes[i]);
        }
    }

    private String getIMEInumber() {
        String strIMEI = null;

        for (int i = 0; i < imeiKey.length; i++) {
            strIMEI = System.getProperty(imeiKey[i]);
            if (strIMEI != null)
                break;
        }
        return strIMEI;
    }

    public boolean verifyActivationCode(String sActivationCode) {
        if (sActivationCode.length() < SecOVIDconstants.MIN_LEN_CODE) {
            this.errorCode = SecOVIDconstants.ERROR_CODE_SHORT_CODE;
            return false;
        } else {
            int i;
            byte temp;
            byte[] tempBa = sActivationCode.getBytes();
            for (byte j = 0; j < 4; j++) {
                i = j; // i is now position in ba
                temp = (byte) (((tempBa[i] ^ tempBa[i + 4] ^
                        tempBa[i + 8] ^ tempBa[i + 12]) & 0xFF) % 10 + '0');
                if ((tempBa[i + 16]) != temp) {
                    this.errorCode = SecOVIDconstants.ERROR_CODE_WRONG_CODE;
                    return false;
                }
            }
        }
        return true;
    }

    public boolean doActivation(String activationCode, String PIN) {
        // Update tokens data according to activation code and PIN
        if (this.createTokenData(activationCode, PIN) == false) {
            return false;
        }

        // Return passed
        return true;
    }

}
