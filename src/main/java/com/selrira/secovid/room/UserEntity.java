/*
 * Room reads and writes each private field through its matching getter and setter, so a new column
 * needs a field and a pair of accessors. Every String field starts non-null, so a newly built user
 * reads as empty rather than null until its setters are called.
 */
package com.selrira.secovid.room;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One activated token user, a row of the table "User". Gson carries it between screens as the
 * "user_detail" extra. useBiometric is "1" when fingerprint login is switched on, else "0".
 */
@Entity(tableName = "User")
public class UserEntity {

    /**
     * Left at 0 on a new entity so that the insert assigns the row id; AppTest.addUser stores the
     * id that insert returns back into this field.
     */
    @PrimaryKey(autoGenerate = true)
    private int id;
    private String name = "";
    private String activationCode = "";
    private String tokenSerialNumber = "";
    private String pin = "";
    /**
     * Starts as "0", so a user is created with fingerprint login off.
     */
    private String useBiometric = "0";
    private String biometricType = "";
    /**
     * Names the user's token file; the tests build it from the activation code with its dashes
     * removed, plus ".dat".
     */
    private String fileName = "";

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getActivationCode() {
        return activationCode;
    }

    public void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }

    public String getTokenSerialNumber() {
        return tokenSerialNumber;
    }

    public void setTokenSerialNumber(String tokenSerialNumber) {
        this.tokenSerialNumber = tokenSerialNumber;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getUseBiometric() {
        return useBiometric;
    }

    public void setUseBiometric(String useBiometric) {
        this.useBiometric = useBiometric;
    }

    public String getBiometricType() {
        return biometricType;
    }

    public void setBiometricType(String biometricType) {
        this.biometricType = biometricType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
