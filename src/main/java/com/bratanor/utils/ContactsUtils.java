/*
 * Lets a fragment pick a phone entry from the contacts app, then loads that entry off the main
 * thread into a ContactObject holding the display name and numbers. The result or a failure reason
 * reaches a ContactsCallbacks on the main thread through onPostExecute. Both entry points are
 * instance methods because the loader is an inner class tied to a ContactsUtils instance.
 */
package com.bratanor.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.bratanor.custom.objects.ContactObject;
import com.bratanor.socialreminder.R;

import java.util.ArrayList;

public class ContactsUtils {
    public void openContactPickerForResults(Fragment fragment, int REQUEST_CONTACT) {
        Intent i = new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI);
        // Restricting the type to Phone.CONTENT_TYPE makes the picker return a phone data row
        // rather than a whole contact.
        i.setType(Phone.CONTENT_TYPE);
        // Checking for a handler first avoids ActivityNotFoundException when no contacts app is
        // installed.
        if(i.resolveActivity(fragment.getActivity().getPackageManager()) != null)
            fragment.startActivityForResult(i, REQUEST_CONTACT);
        else
            Toast.makeText(fragment.getActivity(), R.string.no_contacts_app_found, Toast.LENGTH_SHORT).show();
    }

    public interface ContactsCallbacks{
        public void onContactLoaded(ContactObject contact);
        public void onLoadingFailed(int reason);
    }
    public static final int REASON_UNKNOWN                      = 0;
    public static final int REASON_CONTACT_HAS_NO_PHONE_NUMBERS = 1;
    public static final int REASON_CONTACT_NOT_EXISTS           = 2;

    public void loadContact(Context context, Uri uri, ContactsCallbacks callback){
        // THREAD_POOL_EXECUTOR lets several loads run in parallel.
        new LoadContactAsync(context, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,uri);
    }

    private class LoadContactAsync extends AsyncTask<Uri,Void,ContactObject> {

        private ContactsCallbacks mCallback;
        private Context mContext;
        private int mFailedReason = REASON_UNKNOWN;
        public LoadContactAsync(Context context, ContactsCallbacks callback){
            mCallback = callback;
            mContext = context;
        }
        @Override
        protected ContactObject doInBackground(Uri... params) {
            // The picked URI ends in the phone row's ID, e.g. .../data/42 gives "42", which is
            // matched against Phone._ID.
            String id = params[0].getLastPathSegment();
            Cursor phones = mContext.getContentResolver().query(Phone.CONTENT_URI, null, Phone._ID + "=?", new String[]{id}, null);
            if(phones != null) {
                // No row for that ID sets REASON_CONTACT_HAS_NO_PHONE_NUMBERS, and a null cursor
                // sets REASON_CONTACT_NOT_EXISTS.
                if (phones.moveToFirst()) {
                    int numberIdx = phones.getColumnIndex(Phone.NUMBER);
                    String contactName = phones.getString(phones.getColumnIndex(Phone.DISPLAY_NAME));
                    ContactObject contactObject = new ContactObject(contactName);

                    ArrayList<String> numbers = new ArrayList<String>();
                    do {
                        numbers.add(phones.getString(numberIdx).trim());
                    } while (phones.moveToNext());
                    contactObject.addPhoneNumbers(numbers);
                    phones.close();
                    return contactObject;
                } else
                    mFailedReason = REASON_CONTACT_HAS_NO_PHONE_NUMBERS;
                phones.close();
            }else
                mFailedReason = REASON_CONTACT_NOT_EXISTS;
            return null;
        }

        @Override
        protected void onPostExecute(ContactObject contactObject) {
            super.onPostExecute(contactObject);

            // mFailedReason was set in doInBackground, and AsyncTask makes that write visible
            // here.
            if(contactObject != null) {
                mCallback.onContactLoaded(contactObject);
            }else {
                mCallback.onLoadingFailed(mFailedReason);
            }
        }
    }
}
