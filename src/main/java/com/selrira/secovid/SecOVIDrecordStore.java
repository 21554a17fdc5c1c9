package com.selrira.secovid;

import android.app.Activity;
import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/*
    Wrapper class for data persistence.
  The record is stored in a private file of the application
  using FileInput- and FileOutputstreams.
 */
public class SecOVIDrecordStore extends Activity {

    String recordStoreName;
    public byte errorCode;
    private Context con;

    public SecOVIDrecordStore(String name, Context context) {
        recordStoreName = name;
        con = context;
    }

    public boolean erase() {
        boolean fileOK = con.deleteFile(recordStoreName);
        return fileOK;
    }

    public boolean fileExists() {
        FileInputStream fis;
        try {
            fis = con.openFileInput(recordStoreName);
            fis.close();
            return true;
        } catch (IOException iox) {
            return false;
        }
    }

    public byte[] read() {
        // by every read a file with 41 bytes length is expected.
        byte indata[] = new byte[41];
        try (FileInputStream fis = con.openFileInput(recordStoreName)) {
            fis.read(indata);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return indata;
    }

    public boolean write(byte[] data) {
        try (FileOutputStream fos = con.openFileOutput(recordStoreName, Context.MODE_PRIVATE)) {
            fos.write(data);
        } catch (IOException e) {
            return false;
        }
        return true;
    }
}
