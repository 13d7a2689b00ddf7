/*
 * Shows the stored callers list and manages its database. onCreate requests permissions, makes
 * sure the database file and the ARAYANLAR table exist, and then fills the list. Swipe-to-refresh
 * and onResume reload the list from the table, and the menu item deletes every row. Each database
 * use opens its own Sqlite connection and closes it afterwards.
 */
package com.branoza.advancallerid;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setCustomView(R.layout.custom_action_bar);
        }

        Genel.applicationPermissionControl(MainActivity.this);

        // Sqlite.connect opens the file without a create flag, so the file has to exist before the
        // first connect.
        createDatabase();

        Sqlite db = new Sqlite();
        db.connect(this);
        // The table check must run before listele, which queries ARAYANLAR.
        Ayarkontrol(db);
        listele(db);
        db.disconnect();

        SwipeRefreshLayout mySwipeRefreshLayout = findViewById(R.id.swipeRefresh);
        mySwipeRefreshLayout.setOnRefreshListener(() -> {

           // The no-argument overload opens and closes its own connection, because the one from
           // onCreate is already closed.
           listele();

            mySwipeRefreshLayout.setRefreshing(false);
        });

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PowerManager pmPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
                // While the app is not exempt, the battery settings screen opens on every launch;
                // the catch covers devices where that screen cannot be started.
                if(!pmPowerManager.isIgnoringBatteryOptimizations(getPackageName())){
                    Intent i = new Intent();
                    i.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    startActivity(i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void createDatabase() {
        SQLiteDatabase database = openOrCreateDatabase(Genel.databaseName, MODE_PRIVATE, null);
        database.close();
    }

    private void listele() {
        Sqlite db = new Sqlite();
        db.connect(this);
        listele(db);
        db.disconnect();
    }
    private void listele(Sqlite db) {
        ArrayList<ArayanList> liste = new ArrayList<>();
        // ID grows with each insert, so descending ID lists the newest call first.
        Cursor cur=db.dtb.rawQuery("SELECT NUMBER, DATE FROM ARAYANLAR ORDER BY ID DESC",null);
        if (cur.getCount()>0){
            while (cur.moveToNext()){
                liste.add(new ArayanList(cur.getString(0),cur.getString(1)));
            }
        }
        cur.close();

        ListView arayanlarListesi = findViewById(R.id.arayanlarListesi);
        // A new adapter replaces the old one each time, so the view matches the table as just
        // read.
        arayanlarListesi.setAdapter(new ArayanListAdapter(MainActivity.this,liste));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Create Menu Items
        menu.add(getString(R.string.temizle));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only one item is added to the menu, so any selection clears the table.
        arayanlariTemizle();

        ListView arayanlarListesi = findViewById(R.id.arayanlarListesi);
        // A null adapter empties the view at once without querying again.
        arayanlarListesi.setAdapter(null);
        return super.onOptionsItemSelected(item);
    }

    private void arayanlariTemizle() {
        Sqlite db = new Sqlite();
        db.connect(this);

        db.execSQL("DELETE FROM ARAYANLAR");

        db.disconnect();
    }

    public void Ayarkontrol(Sqlite db) {
        // sqlite_master has a row for each table, so no rows means ARAYANLAR does not exist yet.
        Cursor cur=db.dtb.rawQuery("SELECT * FROM sqlite_master WHERE tbl_name='ARAYANLAR'",null);
        if(cur.getCount()<=0){
            // AUTOINCREMENT never reuses an id, which the newest-first ordering depends on.
            db.execSQL("CREATE TABLE ARAYANLAR ( ID INTEGER PRIMARY KEY AUTOINCREMENT,NUMBER TEXT,DATE TEXT)");
        }
        cur.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        listele();
    }
}
