/*
 * Robolectric tests that build MainActivity, fake the network, send ringing-phone broadcasts and
 * then check the results: a UDP datagram reaching a local socket, rows in the ARAYANLAR table, the
 * list's rows, the permission prompt, the battery settings screen and the clear menu item. start()
 * must run first in every test. network() must be called before ring(), because each ringing call
 * is judged against the network set at that moment. saved() reads the database file directly, so
 * it counts only what the app has written.
 */
package com.branoza.advancallerid;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private void start() {
        // setup() takes the activity through create, start and resume, so the list, the action bar
        // and the permission prompt exist before any assertion. Calling start() again builds a
        // second activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private ListView listView() {
        return activity.findViewById(R.id.arayanlarListesi);
    }

    private long saved() {
        // The file is opened read-only and closed on each call, so the tests never hold the app's
        // database open.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(Genel.databaseName).getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            return DatabaseUtils.queryNumEntries(db, "ARAYANLAR");
        }
    }

    // The active network; on Wi-Fi the phone is 127.0.0.1 with netmask 255.255.255.255, so its broadcast address is 127.0.0.1
    private void network(boolean wifi) {
        // Both cases report a connected network, so only the Wi-Fi or mobile type differs between
        // them.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        // The type name is set by reflection so that getTypeName() agrees with the chosen type.
        ReflectionHelpers.setField(info, "mTypeName", wifi ? "WIFI" : "MOBILE");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo stores the address low byte first: 0x0100007f gives the bytes 7f 00 00 01,
        // which is 127.0.0.1.
        dhcp.ipAddress = 0x0100007f;
        dhcp.netmask = -1;
        shadowOf(app.getSystemService(WifiManager.class)).setDhcpInfo(dhcp);
    }

    private void ring(String number) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra("incoming_number", number));
        // Idling the main looper runs the queued receiver, so the call has been handled before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> startedActions() {
        List<String> actions = new ArrayList<>();
        // Each call removes one intent from the queue, so a later call sees only activities
        // started since the previous one.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void startOpensTheScreenAndMakesTheTable() {
        start();
        ActionBar bar = activity.getSupportActionBar();
        assertEquals(ActionBar.DISPLAY_SHOW_CUSTOM, bar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM);
        assertNotNull(bar.getCustomView());
        assertTrue(listView().getParent() instanceof SwipeRefreshLayout);
        assertEquals(0, listView().getAdapter().getCount());
        assertEquals(0, saved());
    }

    @Test
    public void startAsksForTheDeclaredPermissionsNotGranted() throws Exception {
        // The two permissions are granted before start, so the prompt must leave them out.
        shadowOf(app).grantPermissions(INTERNET, ACCESS_NETWORK_STATE);
        start();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1559, request.requestCode);
        assertEquals(Arrays.asList(ACCESS_WIFI_STATE, READ_PHONE_STATE, READ_CALL_LOG, READ_CONTACTS, CALL_PHONE),
                Arrays.asList(request.requestedPermissions));
        // The manifest declares seven permissions, and the request above keeps their order, minus
        // the two already granted.
        assertEquals(Arrays.asList(ACCESS_WIFI_STATE, READ_PHONE_STATE, READ_CALL_LOG, READ_CONTACTS, ACCESS_NETWORK_STATE, INTERNET, CALL_PHONE),
                Arrays.asList(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions));
    }

    @Test
    public void startOpensBatteryOptimisationSettingsUnlessExempt() {
        start();
        // By default the app is not exempt from battery optimisation, so start opens the settings
        // screen.
        assertTrue(startedActions().contains(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        start();
        // The first start's intents were already drained, so this only checks the second activity.
        assertFalse(startedActions().contains(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
    }

    @Test
    public void ringingCallOnWifiIsBroadcastAndSaved() throws Exception {
        start();
        try (DatagramSocket desktop = new DatagramSocket(Genel.UDP_PORT, InetAddress.getByName("127.0.0.1"))) {
            // The timeout makes a missing datagram fail the test instead of hanging it.
            desktop.setSoTimeout(5000);
            network(true);
            ring("05551234567");
            DatagramPacket packet = new DatagramPacket(new byte[64], 64);
            desktop.receive(packet);
            // The payload must be exactly the number's bytes; a payload longer than 64 bytes would
            // be cut short here.
            assertEquals("05551234567", new String(packet.getData(), 0, packet.getLength()));
        }
        assertEquals(1, saved());
    }

    @Test
    public void emptyNumberOrNoWifiSendsAndSavesNothing() throws Exception {
        start();
        try (DatagramSocket desktop = new DatagramSocket(Genel.UDP_PORT, InetAddress.getByName("127.0.0.1"))) {
            // No datagram is expected, so the short timeout itself is the passing outcome.
            desktop.setSoTimeout(500);
            network(true);
            // An empty number on Wi-Fi, then a real number on mobile data: neither may send a
            // datagram or add a row.
            ring("");
            network(false);
            ring("05551234567");
            assertThrows(SocketTimeoutException.class, () -> desktop.receive(new DatagramPacket(new byte[64], 64)));
        }
        assertEquals(0, saved());
    }

    @Test
    public void listShowsCallersNewestFirstWithContactNames() {
        // The fake provider is registered under the contacts authority before start, so the
        // activity's name lookups reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        start();
        network(true);
        ring("111");
        ring("222");
        // Pausing and resuming makes the list reload with both calls.
        controller.pause().resume();
        // Contacts permission denied at the prompt: the numbers show without names
        assertEquals(0, listView().getAdapter().getView(0, null, listView()).findViewById(R.id.contactNameLayout).getLayoutParams().height);
        shadowOf(app).grantPermissions(READ_CONTACTS);
        controller.pause().resume();
        ListAdapter adapter = listView().getAdapter();
        assertEquals(2, adapter.getCount());
        // Position 0 is 222, the number that rang last, so the list puts the newest call first.
        View newest = adapter.getView(0, null, listView()), oldest = adapter.getView(1, null, listView());
        assertEquals("222", text(newest, R.id.numara));
        assertEquals("Ayşe", text(newest, R.id.contactName));
        // The date text must look like 2024-01-31 09:05:07, a four-digit year with two-digit
        // fields.
        assertTrue(text(newest, R.id.tarih).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("111", text(oldest, R.id.numara));
        // 111 is unknown to the provider, so its name row stays collapsed even with the
        // permission.
        assertEquals(0, oldest.findViewById(R.id.contactNameLayout).getLayoutParams().height);
    }

    @Test
    public void swipeRefreshReadsTheListAgainAndStops() {
        start();
        network(true);
        ring("111");
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefresh);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        assertEquals(1, listView().getAdapter().getCount());
        // The refresh handler must clear the spinner itself after reloading.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void clearDeletesEveryCallerAndEmptiesTheList() {
        start();
        network(true);
        ring("111");
        assertEquals(1, saved());
        RoboMenu menu = new RoboMenu(activity);
        // RoboMenu gives a standalone menu for the activity to fill; the first item must be the
        // clear action.
        activity.onCreateOptionsMenu(menu);
        MenuItem item = menu.getItem(0);
        assertEquals(activity.getString(R.string.temizle), item.getTitle().toString());
        activity.onOptionsItemSelected(item);
        // After clearing, the list has no adapter at all rather than an empty one.
        assertNull(listView().getAdapter());
        assertEquals(0, saved());
    }

    // The phone's contacts: it knows the number 222 only, and refuses apps without READ_CONTACTS
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Without READ_CONTACTS this throws SecurityException, which is how a denied prompt is
            // simulated.
            getContext().enforceCallingOrSelfPermission(READ_CONTACTS, null);
            // The row below has one value, and addRow rejects a row whose length differs from the
            // column count. The app's projection must therefore have exactly one column.
            MatrixCursor cursor = new MatrixCursor(projection);
            // The number is taken as the URI's last path segment; every other number gets an empty
            // cursor.
            if ("222".equals(uri.getLastPathSegment())) {
                cursor.addRow(new Object[]{"Ayşe"});
            }
            return cursor;
        }

        /**
         * Returning true marks the provider as loaded; the write methods below are inert.
         */
        @Override
        public boolean onCreate() { return true; }

        @Override
        public String getType(Uri uri) { return null; }

        @Override
        public Uri insert(Uri uri, ContentValues values) { return null; }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }
}
