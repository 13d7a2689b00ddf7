/*
 * Feeds a ListView with one row per ArayanList entry, showing its number, its time text and, when
 * the number belongs to a contact, that contact's display name. getView builds each row and calls
 * getContactName, which runs one contacts lookup per row. getContactName returns an empty string
 * whenever no name can be found, and getView uses that empty string as the signal to hide the name
 * row. The list is held by reference, so the caller owns its contents.
 */
package com.branoza.advancallerid;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class ArayanListAdapter extends BaseAdapter {

    private final Activity activity;
    private final ArrayList<ArayanList> liste;

    // Constructor
    public ArayanListAdapter(Activity activity, ArrayList<ArayanList> liste) {
        this.activity = activity;
        this.liste = liste;
    }

    // Total Item Count
    @Override
    public int getCount() {
        return liste.size();
    }

    @Override
    public Object getItem(int position) {
        return liste.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ArayanList arayan = liste.get(position);

        LayoutInflater inflater = activity.getLayoutInflater();
        // A fresh row is inflated on every call and the recycled view argument is not used, so
        // each call also repeats the contact query below.
        View rowView = inflater.inflate(R.layout.arayanlar_list_item,null);

        TextView item_numara = rowView.findViewById(R.id.numara);
        TextView item_contactName = rowView.findViewById(R.id.contactName);
        TextView item_tarih = rowView.findViewById(R.id.tarih);

        String contactName = getContactName(activity.getApplicationContext(), arayan.getNumber());
        if (contactName.equals("")){
            // Hide the contact name row when the number is not in the contacts
            View contactNameLayout = rowView.findViewById(R.id.contactNameLayout);
            // Zero width and height collapse the name area, so the number and the time take its
            // place.
            contactNameLayout.setLayoutParams(new LinearLayout.LayoutParams(0,0));
        } else {
            item_contactName.setText(contactName);
        }
        item_numara.setText(arayan.getNumber());
        item_tarih.setText(arayan.getDatetime());
        return rowView;
    }

    public String getContactName(Context context, String phoneNumber) {

        // Without the contacts permission the number is shown without a name
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
            // This is the same empty string that means "no match", so getView hides the name row
            // in both cases.
            return "";
        }

        // Looks up the contact mapped to the phone number, if there is one
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));

        String[] projection = new String[]{
                ContactsContract.PhoneLookup.DISPLAY_NAME
        };

        // Uri.encode escapes characters such as '+' so the number stays one path segment, and
        // PhoneLookup matches it against stored numbers to return only the display name column.
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);

        String contactName = "";
        if (cursor != null) {
            // When several contacts share the number, only the first match's name is used.
            if (cursor.moveToFirst()) {
                contactName = cursor.getString(0);
            }
            cursor.close();
        }

        return contactName;
    }
}
