/*
 * Handles phone-state broadcasts. When a call starts ringing while the device is on connected
 * Wi-Fi, it sends the caller's number as a UDP broadcast to the local subnet and then stores the
 * number with the current time in the ARAYANLAR table. Both steps sit behind the Wi-Fi check in
 * onReceive, so no call is recorded while off Wi-Fi.
 */
package com.branoza.advancallerid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class CallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (!Genel.internetBaglantisiVarmi(context)){
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            if (intent != null){
                if (intent.getExtras() != null){
                    // On Android O and later, a broadcast whose number extra is empty is dropped;
                    // older versions carry on with whatever the extra holds.
                    if (TextUtils.isEmpty(intent.getExtras().getString("incoming_number"))) {
                        // Number empty!!
                        return;
                    }
                }
            }
        }

        Object sub = intent.getExtras().get("subscription");

        // A missing subscription extra becomes Long.MIN_VALUE, which always passes the check
        // below.
        long subscription = sub == null ? Long.MIN_VALUE : Long.parseLong(sub.toString());

        if (subscription < Integer.MAX_VALUE) {

            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            String incoming_number = intent.getStringExtra("incoming_number");

            // Only the ringing state acts; off-hook and idle broadcasts have no effect.
            if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                sendBroadcast(context,incoming_number);
                kaydet(context, incoming_number);
            }
        }
    }

    private void kaydet(Context context, String incoming_number) {
        Sqlite db = new Sqlite();
        db.connect(context);
        // String.valueOf stores a null number as the text "null" rather than failing.
        db.execSQL("INSERT INTO ARAYANLAR(NUMBER, DATE) VALUES(?,?)",
                new Object[]{String.valueOf(incoming_number), Genel.gununTarihiSaatli()});
        db.disconnect();
    }

    public void sendBroadcast(Context context,String messageStr) {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // onReceive runs on the main thread, so permitting every StrictMode check keeps the socket
        // send from being rejected as network access on that thread.
        StrictMode.setThreadPolicy(policy);

        //Open a random port to send the packet
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            byte[] sendData = messageStr.getBytes();
            DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, getBroadcastAddress(context), Genel.UDP_PORT);
            socket.send(sendPacket);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private InetAddress getBroadcastAddress(Context context) throws IOException {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++) {
            // Byte k comes from bits 8k to 8k+7, so the lowest byte of the int becomes the first
            // octet.
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        }
        return InetAddress.getByAddress(quads);
    }
}
