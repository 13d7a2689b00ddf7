/*
 * Wraps one SQLiteDatabase handle in dtb. connect opens the app's database file, the execSQL
 * overloads run statements and report failure as false, and disconnect closes the handle.
 */
package com.branoza.advancallerid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Locale;

public class Sqlite {
    public SQLiteDatabase dtb = null;

    public void connect(Context context) {
        // Without a create flag, opening fails if the file is missing; the exception is printed
        // and dtb stays null.
        try {
            //Database connection
            dtb = SQLiteDatabase.openDatabase(context.getDatabasePath(Genel.databaseName).getPath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            dtb.setLocale(Locale.UK);
            dtb.setLockingEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With dtb null, the call throws, is caught, and returns false, so a failed connect shows up
     * here.
     */
    public boolean execSQL(String sql) {
        try {
            dtb.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    // Runs a statement with bound arguments
    public boolean execSQL(String sql, Object[] bindArgs) {
        try {
            dtb.execSQL(sql, bindArgs);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public void disconnect(){
        if (dtb != null) {
            dtb.close();
        }
    }
}
