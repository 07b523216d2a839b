/*
 * Lets the user fill in the pending reminder's summary, free-text message, item list and contacts,
 * writing each edit into ReminderObject.getPendingReminder() as it happens. The base flow class
 * drives setup in order: preUiInit creates the ContactsUtils helper, initUiViews looks up the
 * views, initUiFunctionality wires the listeners, and postUiInit focuses the summary. Three tab
 * buttons switch a ViewFlipper between the message, list and contacts panes, and
 * mSelectedButtonResId tracks which tab is highlighted. Adding a contact on API 23+ goes through a
 * READ_CONTACTS check, with the "key_contactsn_p_blocked" preference choosing between asking for
 * permission and opening the app settings. The Next/Send button is enabled only while the summary
 * is non-empty.
 */
package com.bratanor.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bratanor.adapters.ItemsListAdapter;
import com.bratanor.adapters.SelectContactsListAdapter;
import com.bratanor.base.BaseFlowFragment;
import com.bratanor.custom.objects.ContactObject;
import com.bratanor.custom.objects.TouchEventInterceptor;
import com.bratanor.parse.objects.ReminderObject;
import com.bratanor.socialreminder.R;
import com.bratanor.utils.ContactsUtils;
import com.bratanor.utils.IRequestCodes;
import com.bratanor.utils.SharedPrefsUtils;
import com.bratanor.utils.SoftKeyboardUtils;
import com.bratanor.utils.Utils;

import java.util.ArrayList;

public class FragmentSelectDetails extends BaseFlowFragment implements OnClickListener {

    private static final String TAG = "FragmentSelectDetails";
    /**
     * Layout ids for the views that initUiViews looks up; the remaining ids are referenced inline
     * there.
     */
    private static final int SDF_SUMMARY_EDITTEXT = R.id.sdf_summary;
    private static final int SDF_MESSAGE = R.id.sdf_message;
    private static final int SDF_ITEM_PICKER = R.id.sdf_item_picker;
    private static final int SDF_CONTACT_ADDBUTTON = R.id.sdf_contact_addbutton;
    private static final int SDF_CONTACTS_LIST = R.id.sdf_contacts_list;
    private static final int SDF_ITEMS_LIST = R.id.sdf_items_list;

    /**
     * Id of the tab button currently drawn as selected; selectButtonView reads it to know which
     * button to switch back to the unselected look, then overwrites it.
     */
    private int mSelectedButtonResId;
    private View mAddContactButton;
    private View mAddListItemView;

    private AppCompatEditText mMessage;
    private AppCompatEditText mSummaryView;
    private AppCompatEditText mItemPicker;

    private ViewFlipper mViewFlipper;

    private ListView mContactsListView;
    private ListView mItemsListView;

    /**
     * Filled in initUiFunctionality with the message, list and contacts buttons, and iterated by
     * selectButtonView.
     */
    private ArrayList<ImageView> mTabButtons;
    private ImageView mMessageButton;
    private ImageView mListButton;
    private ImageView mContactsButton;

    /**
     * Both adapters start null and are created on the first add, holding that one element.
     */
    private ItemsListAdapter mItemsAdapter;
    private SelectContactsListAdapter mContactsAdapter;

    /**
     * Static, so one interceptor instance is shared by every instance of this fragment; it is set
     * as the touch listener of both list views.
     */
    private static final TouchEventInterceptor mEventCatcher = new TouchEventInterceptor();
    private ContactsUtils contactsUtils;
    /**
     * Request code for the runtime READ_CONTACTS prompt, matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_CONTACTS_PERMISSION = 23;
    /**
     * Tags the app-settings launch only; onActivityResult acts on the contact picker code alone,
     * so returning from settings is handled by onResume.
     */
    private static final int REQUEST_PERMISSION_SETTING = 22;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Delegates to the base class overload, which inflates this layout.
        return onCreateView(inflater, container, R.layout.fragment_select_details);
    }

    /**
     * Each view gets its own anonymous listener in initUiFunctionality, so this interface method
     * does nothing.
     */
    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onNewIntentReceived(Intent intent) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not consulted; a non-null intent carrying a data URI is what causes a
        // contact to be loaded.
        if (requestCode == IRequestCodes.REQUEST_CONTACT_PICKER && data != null) {
            Uri contactUrl = data.getData();
            if (null != contactUrl) {
                loadContactAndAddItToContactsListView(contactUrl);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the Send label, because onBackButtonClicked sets Next and
        // onReminderFailedToSend sets Resend.
        setNextButtonText(getString(R.string.send));
        // Re-syncs the button with the summary, since the text watcher only reacts to changes made
        // after it was attached.
        enableNextButton(!TextUtils.isEmpty(mSummaryView.getText()));
        if (mSelectedButtonResId == mContactsButton.getId()){
            // Posting queues the keyboard call on the view's message queue rather than running it
            // mid-resume, e.g. after returning from the contact picker with the contacts tab
            // selected.
            mSummaryView.post(new Runnable() {
                @Override
                public void run() {
                    SoftKeyboardUtils.showSoftKeyboard(mSummaryView);
                }
            });
        }
        // clear the blocked flag once the contacts permission has been granted
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Covers the user granting the permission in the system settings screen opened by the
            // add-contact button.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED){
                SharedPrefsUtils.put("key_contactsn_p_blocked", false);
            }
        }
    }

    /**
     * Hands the URI to ContactsUtils. On a non-null contact, appends it to the contacts list,
     * creating the adapter on the first one, and adds it to the pending reminder. No duplicate
     * check is made here, so picking the same contact twice adds it twice.
     */
    private void loadContactAndAddItToContactsListView(final Uri contactUrl) {
        contactsUtils.loadContact(getActivity(), contactUrl, new ContactsUtils.ContactsCallbacks() {
            @Override
            public void onContactLoaded(ContactObject contact) {
                if (contact == null) {
                    return;
                }
                if (mContactsAdapter != null) {
                    mContactsAdapter.add(contact);
                    mContactsAdapter.notifyDataSetChanged();
                }else{
                    ArrayList<ContactObject> objects = new ArrayList<ContactObject>();
                    objects.add(contact);
                    mContactsAdapter = new SelectContactsListAdapter(getActivity(), objects);
                    mContactsListView.setAdapter(mContactsAdapter);
                }
                ReminderObject.getPendingReminder().addToFieldContacts(contact);
            }

            @Override
            public void onLoadingFailed(int errorCode) {
                switch (errorCode) {
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void preUiInit() {
        // Must run before initUiFunctionality, because the add-contact listener and
        // onRequestPermissionsResult both call contactsUtils.
        contactsUtils = new ContactsUtils();
    }

    @Override
    public void initUiViews() {
        // thisView is the base class's root view; the casts assume these ids are AppCompatEditText
        // and ListView in fragment_select_details.
        mSummaryView = (AppCompatEditText) thisView.findViewById(SDF_SUMMARY_EDITTEXT);
        mViewFlipper = (ViewFlipper) thisView.findViewById(R.id.sdf_viewflipper);
        mMessage = (AppCompatEditText) thisView.findViewById(SDF_MESSAGE);
        mItemPicker = (AppCompatEditText) thisView.findViewById(SDF_ITEM_PICKER);


        mAddContactButton = thisView.findViewById(SDF_CONTACT_ADDBUTTON);
        mContactsListView = (ListView) thisView.findViewById(SDF_CONTACTS_LIST);
        mItemsListView = (ListView) thisView.findViewById(SDF_ITEMS_LIST);


        mMessageButton = (ImageView) thisView.findViewById(R.id.sdf_message_button);
        mListButton = (ImageView) thisView.findViewById(R.id.sdf_list_button);
        mContactsButton = (ImageView) thisView.findViewById(R.id.sdf_contacts_button);
        mAddListItemView = thisView.findViewById(R.id.fsd_add_item);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A grant goes straight to the picker, so the user does not have to tap add again. An
            // empty grantResults, as when the prompt is dismissed, skips this.
            if (requestCode == REQUEST_CONTACTS_PERMISSION){
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                contactsUtils.openContactPickerForResults(this, IRequestCodes.REQUEST_CONTACT_PICKER);
            }
            // remember whether the contacts permission was denied with "never ask again"
            for (int i = 0; i < permissions.length; i++) {
                // permissions and grantResults are parallel arrays, indexed together.
                String permission = permissions[i];
                if (grantResults[i] == PackageManager.PERMISSION_DENIED && Manifest.permission.READ_CONTACTS.equals(permission)){
                    if (!shouldShowRequestPermissionRationale(permission)){
                        // blocked: the next attempt opens the app settings
                        SharedPrefsUtils.put("key_contactsn_p_blocked", true);
                    }else{
                        // not blocked: the next attempt asks again
                        SharedPrefsUtils.put("key_contactsn_p_blocked", false);
                    }
                }
            }
        }
    }

    @Override
    public void initUiFunctionality() {
        // The message tab starts out selected, so the first tab switch turns the message button
        // back to its unselected look.
        mSelectedButtonResId = mMessageButton.getId();

        mTabButtons = new ArrayList<>(3);
        mTabButtons.add(mMessageButton);
        mTabButtons.add(mListButton);
        mTabButtons.add(mContactsButton);

        mAddListItemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input is ignored, so tapping add on a blank field does nothing.
                String item = mItemPicker.getText().toString();
                if (!TextUtils.isEmpty(item)) {
                    addItemToList(item);
                }
            }
        });

        mItemPicker.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // IME actions from the soft keyboard usually arrive with a null event, while a
                // hardware Enter arrives as a KeyEvent; the null check keeps getKeyCode from being
                // called on null.
                boolean enterKey = (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER);
                boolean enterKeyUp = enterKey && event.getAction() == KeyEvent.ACTION_UP;
                boolean enterKeyDown = enterKey && event.getAction() == KeyEvent.ACTION_DOWN;
                // A hardware Enter fires ACTION_DOWN and then ACTION_UP. The down is swallowed by
                // the branch below, and only the up adds the item, so one press adds it once.
                // Every path returns true, so the field consumes all editor actions and never
                // moves focus on its own.
                if ((actionId == EditorInfo.IME_ACTION_NEXT
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || enterKeyUp)) {
                    String item = textView.getText().toString();
                    if (!TextUtils.isEmpty(item)) {
                        addItemToList(item);
                    }
                    return true; // yes I consumed it
                } else if (enterKeyDown) {
                    return true;
                }
                return true;
            }
        });

        mAddContactButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Once set, the flag sends the user to this app's details screen instead of a
                    // prompt the system would no longer show. onResume clears it after the
                    // permission has been granted there.
                    if (SharedPrefsUtils.get("key_contactsn_p_blocked", false)){
                        Intent appSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        appSettingsIntent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                        startActivityForResult(appSettingsIntent, REQUEST_PERMISSION_SETTING);
                    }else{
                        // Not blocked: ask for the permission if it is missing, otherwise open the
                        // picker. The picked contact arrives in onActivityResult.
                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_CONTACTS_PERMISSION);
                        }else{
                            contactsUtils.openContactPickerForResults(FragmentSelectDetails.this, IRequestCodes.REQUEST_CONTACT_PICKER);
                        }
                    }
                }else{
                    // Below API 23, permissions are granted at install time, so the picker opens
                    // directly.
                    contactsUtils.openContactPickerForResults(FragmentSelectDetails.this, IRequestCodes.REQUEST_CONTACT_PICKER);
                }
            }
        });

        mMessageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flipper children 0, 1 and 2 are the message, list and contacts panes, matching
                // the three tab listeners.
                mViewFlipper.setDisplayedChild(0);
                selectButtonView(mMessageButton);
                SoftKeyboardUtils.showSoftKeyboard(mMessage);
            }
        });

        mListButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewFlipper.setDisplayedChild(1);
                selectButtonView(mListButton);
                SoftKeyboardUtils.showSoftKeyboard(mItemPicker);
            }
        });

        mContactsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewFlipper.setDisplayedChild(2);
                // The contacts pane has no text field here, so no keyboard is shown.
                selectButtonView(mContactsButton);
            }
        });

        mContactsListView.setOnTouchListener(mEventCatcher);
        mItemsListView.setOnTouchListener(mEventCatcher);

        // ALWAYS_SCROLL keeps each list scrolled to its end, so a newly added item or contact is
        // visible.
        mContactsListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        mItemsListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        mSummaryView.addTextChangedListener(new TextWatcher() {
            // Both colors are resolved once, when the watcher is created, and reused on every
            // edit.
            int NONE_ERROR_COLOR = ContextCompat.getColor(mSummaryView.getContext(), R.color.theme_primary);
            int ERROR_COLOR = ContextCompat.getColor(mSummaryView.getContext(), R.color.theme_reminder_deactivated_color);

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String summary = s.toString();
                // Clearing the summary disables the button, tints the field's background with the
                // error color and stores an empty summary. Typing again restores the primary tint
                // and re-enables it.
                if (TextUtils.isEmpty(summary)){
                    enableNextButton(false);
                    mSummaryView.getBackground().setColorFilter(ERROR_COLOR, PorterDuff.Mode.SRC_ATOP);
                    ReminderObject.getPendingReminder().setFieldSummary("");
                }else{
                    ReminderObject.getPendingReminder().setFieldSummary(summary);
                    mSummaryView.getBackground().setColorFilter(NONE_ERROR_COLOR, PorterDuff.Mode.SRC_ATOP);
                    enableNextButton(true);
                }
            }
        });

        mMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String message = s.toString();
                // Every change, including clearing the field, overwrites the stored message.
                ReminderObject.getPendingReminder().setFieldMessage(message);
            }
        });



    }

    /**
     * Updates the list view, then the reminder, then empties the picker for the next item.
     * addItemToView skips empty text, but addItemToReminder does not, so callers check for
     * emptiness first.
     */
    public void addItemToList(String item) {
        addItemToView(item);
        addItemToReminder(item);
        mItemPicker.setText("");
    }

    private void addItemToReminder(String item) {
        // Stores the result of Utils.stringToArray(item) rather than the raw string.
        ReminderObject.getPendingReminder().addToFieldList(Utils.stringToArray(item));
    }

    /**
     * The clicked button gets a white background and its blue icon, and the previously selected
     * button gets a transparent background and its white icon. Other buttons are left alone. For
     * example, clicking the list tab while the message tab is selected turns the list icon blue
     * and the pen icon white. Clicking the already-selected tab only re-applies its blue look.
     */
    private void selectButtonView(View button) {
        for (ImageView imageView : mTabButtons) {
            int id = imageView.getId();
            if (id == button.getId()) {
                imageView.setBackgroundResource(R.color.white);
                switch (id) {
                    case R.id.sdf_message_button:
                        imageView.setImageResource(R.drawable.ic_icon_pen_blue);
                        break;
                    case R.id.sdf_list_button:
                        imageView.setImageResource(R.drawable.ic_icon_list_blue);
                        break;
                    case R.id.sdf_contacts_button:
                        imageView.setImageResource(R.drawable.ic_icon_call_blue);
                        break;
                }
            } else if (id == mSelectedButtonResId) {
                imageView.setBackgroundResource(android.R.color.transparent);
                switch (id) {
                    case R.id.sdf_message_button:
                        imageView.setImageResource(R.drawable.ic_icon_pen_white);
                        break;
                    case R.id.sdf_list_button:
                        imageView.setImageResource(R.drawable.ic_icon_list_white);
                        break;
                    case R.id.sdf_contacts_button:
                        imageView.setImageResource(R.drawable.ic_icon_call_white);
                        break;
                }
            }
        }
        // Updated only after the loop, because the loop needs the old value to find the button to
        // deselect.
        mSelectedButtonResId = button.getId();
    }

    private void addItemToView(String item) {
        if (TextUtils.isEmpty(item)) {
            return;
        }
        if (mItemsAdapter != null) {
            mItemsAdapter.add(item);
            mItemsAdapter.notifyDataSetChanged();
        } else {
            ArrayList<String> objects = new ArrayList<String>();
            objects.add(item);
            mItemsAdapter = new ItemsListAdapter(getActivity(), objects, true);
            mItemsListView.setAdapter(mItemsAdapter);
        }
    }

    @Override
    public void initUILooks() {
        setNextButtonText(getString(R.string.send));
    }

    @Override
    public void postUiInit() {
        // The summary is the required field, so it gets focus and the keyboard when the step
        // opens.
        mSummaryView.requestFocus();
        SoftKeyboardUtils.showSoftKeyboard(mSummaryView);
    }

    @Override
    protected void onNextButtonClicked(View v) {
        mActivityCallback.onMoveToNextFragment(true); // true means 'next'
    }

    @Override
    protected void onBackButtonClicked(View v) {
        // The label is reset to Next before moving back, since earlier steps advance rather than
        // send. onResume sets Send again when this step returns.
        setNextButtonText(getString(R.string.next));
        mActivityCallback.onMoveToNextFragment(false); // false means 'back'
    }

    @Override
    public void onVisibilityChanged(boolean isVisible) {
    }

    @Override
    public void onKeyboardShown() {
        super.onKeyboardShown();
        Log.d(TAG, "onKeyboardShown()");
    }

    @Override
    public void onKeyboardHidden() {
        super.onKeyboardHidden();
        Log.d(TAG, "onKeyboardHidden()");
    }

    public void onReminderFailedToSend() {
        // onResume rewrites the label to Send, so Resend only lasts until the fragment next
        // resumes.
        setNextButtonText(getString(R.string.resend));
    }

}
