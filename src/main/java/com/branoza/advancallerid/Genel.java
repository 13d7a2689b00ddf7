/*
 * Holds static helpers shared across the app. These are the UDP port and database file name, a
 * timestamp formatter used when storing calls, the connected Wi-Fi check that gates CallReceiver,
 * and the runtime permission check that MainActivity runs at startup. No state is kept between
 * calls.
 */
package com.branoza.advancallerid;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public final class Genel {

    //TODO: You Can Change port if you want...
    public static final int UDP_PORT = 5000;


    /**
     * Formats the current time in the device's default zone as zero-padded 24-hour text, so these
     * fixed-length strings sort in time order.
     */
    public static String gununTarihiSaatli(){
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return dateFormat.format(cal.getTime());
    }

    /**
     * Returns true only when the active network reports the type name "WIFI" and is connected;
     * mobile data, any other type, or no active network gives false.
     */
    public static boolean internetBaglantisiVarmi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        boolean status = false;
        if (info != null){
            status = info.getTypeName().equals("WIFI") && info.isConnected();
        }
        return status;
    }

    //Database Name
    public static final String databaseName = "CallerId.db";


    /**
     * Before Android M, permissions are granted at install, so true is returned without checking.
     * From M on, every listed permission that is denied is collected, and all of them are
     * requested together in one call.
     */
    public static boolean applicationPermissionControl(Activity activity){
        boolean izinTamam = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> verilecekIzinler = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_DENIED)
            { izinTamam = false; verilecekIzinler.add(Manifest.permission.ACCESS_WIFI_STATE); }
            if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED)
            { izinTamam = false; verilecekIzinler.add(Manifest.permission.READ_PHONE_STATE); }
            if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_DENIED)
            { izinTamam = false; verilecekIzinler.add(Manifest.permission.READ_CALL_LOG); }
            if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED)
            { izinTamam = false; verilecekIzinler.add(Manifest.permission.READ_CONTACTS); }
            if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_DENIED)
            { izinTamam = false; verilecekIzinler.add(Manifest.permission.ACCESS_NETWORK_STATE); }
            if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.INTERNET) == PackageManager.PERMISSION_DENIED)
            { izinTamam = false; verilecekIzinler.add(Manifest.permission.INTERNET); }
            if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED)
            { izinTamam = false; verilecekIzinler.add(Manifest.permission.CALL_PHONE); }

            // Request the missing permissions
            if (verilecekIzinler.size() > 0) {
                // The request is asynchronous, so the returned value reflects the state before the
                // user answers; the answers arrive through the activity's
                // onRequestPermissionsResult.
                activity.requestPermissions(verilecekIzinler.toArray(new String[verilecekIzinler.size()]), 1559);
            }
        }
        // Returns false if any one permission was missing, even if the user grants it afterwards.
        return izinTamam;
    }

}
