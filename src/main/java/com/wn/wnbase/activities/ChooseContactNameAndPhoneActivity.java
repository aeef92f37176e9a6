/*
 * Runs without a layout as a step between a caller and the system phone picker. It launches the
 * picker, reads the display name and number of the picked row, and finishes with them under result
 * code 130. The savedInstanceState check stops a re-created activity from opening a second picker.
 * onActivityResult finishes on every path, setting a result only when a row was read.
 */
package com.wn.wnbase.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;

/**
 * Lets the user pick a phone number from the contacts and returns its name and number as
 * "key_name" and "key_phone" with result code 130. Backing out returns nothing.
 */
public class ChooseContactNameAndPhoneActivity extends Activity {

    private static final int PICK_CONTACT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After re-creation the picker is already open and its answer still arrives in
        // onActivityResult, so it is not launched again.
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            // When no app handles the pick intent, the activity finishes at once and the caller
            // gets the default cancelled result.
            if (pick.resolveActivity(getPackageManager()) == null) {
                finish();
                return;
            }
            startActivityForResult(pick, PICK_CONTACT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_CONTACT && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri contact = data.getData();
            // The returned URI names a single phone row, so the first cursor row holds the picked
            // name and number.
            Cursor cursor = getContentResolver().query(contact, new String[]{
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        Intent result = new Intent();
                        result.putExtra("key_name", cursor.getString(0));
                        // Spaces and hyphens are stripped, e.g. "555 123-4567" becomes
                        // "5551234567"; a null number stays null.
                        result.putExtra("key_phone", cursor.getString(1) == null ? null : cursor.getString(1).replaceAll("[\\s-]", ""));
                        setResult(130, result);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        // Also reached on cancel, another request code or an empty cursor, in which case the
        // caller gets RESULT_CANCELED because no result was set.
        finish();
    }
}
