/*
 * Lets the user pick a place for the pending reminder on a map, set a trigger radius and
 * transition, add optional start and expiration times, and save the place to a location history.
 * Map taps, geocoded address searches, marker drags and history picks all end in
 * updatePendingMarker and updatePendingRadius. These keep a single pending marker and a ground
 * overlay sized from the slider, and write the position and radius into
 * ReminderObject.getPendingReminder(). After the map tiles load, the device's last location comes
 * from a short-lived GoogleApiClient, which asks for fine location permission first if needed.
 * History rows come from two chained LocationObject queries, the user's own first and then the
 * reminder recipients' ones appended. initUiViews must run before initUiFunctionality, because the
 * latter dereferences every view field the former looks up.
 */
package com.bratanor.fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.bratanor.adapters.LocationSuggestionsListAdapter;
import com.bratanor.adapters.PlacesAutoCompleteAdapter;
import com.bratanor.application.SRApplication;
import com.bratanor.base.BaseFlowFragment;
import com.bratanor.parse.objects.CurrentUser;
import com.bratanor.parse.objects.LocationObject;
import com.bratanor.parse.objects.ReminderObject;
import com.bratanor.socialreminder.R;
import com.bratanor.utils.AnimUtils;
import com.bratanor.utils.CollectionUtils;
import com.bratanor.utils.Constants;
import com.bratanor.utils.DialogUtils;
import com.bratanor.utils.FormattedTextUtils;
import com.bratanor.utils.LogUtils;
import com.bratanor.utils.MapUtils;
import com.bratanor.utils.RadiusUtils;
import com.bratanor.utils.SharedPrefsUtils;
import com.bratanor.utils.SoftKeyboardUtils;
import com.bratanor.utils.ViewGroupUtils;
import com.parse.CountCallback;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.SaveCallback;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;
import com.rey.material.widget.CheckBox;
import com.rey.material.widget.Slider;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Flow step that builds the reminder's trigger location; the next and back buttons hand control to
 * mActivityCallback.
 */
public class FragmentSelectLocation extends BaseFlowFragment {

    /**
     * Zoom level used when the camera jumps to a geocoded address.
     */
    private static final int    ZOOM_PLACE = 15;
    private final String        TAG = FragmentSelectLocation.class.getSimpleName();

    /**
     * Request code passed to requestPermissions in onConnected; onRequestPermissionsResult only
     * reads a location when the answer carries this same code.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 11;
    // Google map
    private MapView                     mMapView;
    /**
     * Null until getMapAsync delivers the map, so marker and camera code assumes the map is ready
     * before the user can tap or search.
     */
    GoogleMap                           mMap;
    private AppCompatAutoCompleteTextView    mAddressView;
    private Slider               mRadiusSeekBar;
    /**
     * The one marker the user is placing; null until the first placement. Its presence decides
     * whether the details panel reappears after the keyboard hides and whether Next is enabled on
     * resume.
     */
    private Marker                      mPendingMarker      = null;
    /**
     * Set by updatePendingRadius to the marker it was given, which is always the pending marker;
     * the slider listener reads it to know whether a marker exists yet.
     */
    private Marker                      mSelectedMarker     = null;
    /**
     * Radius overlay, created on the first placement and afterwards only moved and resized.
     */
    private GroundOverlay               mPendingRadius      = null;
    private ImageView                   mHistoryButton;
    private ListView                    mSuggestionsListView;
    private ViewGroup                   mSuggestionsLayout;
    /**
     * When true, the next opening of the history list runs loadHistory. loadHistory clears it, and
     * the back button sets it again, so reopening the list in between reuses the loaded rows.
     */
    private boolean                     mNeedToRefreshHistory = true;
    private ViewGroup                   mDetailsContainer;
    private ViewGroup                   mAdvancedLayout;
    private ViewGroup                   mAdvancedStartLayout;
    private ViewGroup                   mAdvancedExpirationLayout;
    private ViewGroup                   mShowAdvancedLayout;
    private TextView                    mAdvancedText;
    private CheckBox                    mStartTimeCheckBox;
    private CheckBox                    mEndTimeCheckBox;
    private TextView                    mStartDate;
    private View                        mStartDateContainer;
    private TextView                    mEndDate;
    private View                        mEndDateContainer;
    private TextView                    mStartTime;
    private View                        mStartTimeContainer;
    private TextView                    mEndTime;
    private View                        mEndTimeContainer;
    private Spinner                     mActionSpinner;
    private View mSaveLocationView;
    /**
     * Working values for the advanced times. Date pickers change only the date fields of these
     * calendars in place, while time pickers replace the calendar with a fresh one. Checking a
     * checkbox copies the current pair into the reminder.
     */
    private Calendar                    mLastKnownStartTime;
    private Calendar                    mLastKnownEndTime;
    private Calendar                    mLastKnownStartDate;
    private Calendar                    mLastKnownEndDate;
    private View                        mLoadingView;
    /**
     * Static, so it is shared by every instance of this fragment in the process; a later instance
     * whose map loads after a location was found skips the GoogleApiClient entirely.
     */
    private static Location             mLastKnownLocation;
    private View                        mBottomBarLayout;

    /**
     * Rebuilt on each successful loadHistory; the long-press delete and the second query's results
     * both act on whichever instance is current.
     */
    LocationSuggestionsListAdapter mSuggestionsAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation is delegated to the base class with this fragment's layout.
        return onCreateView(inflater, container, R.layout.fragment_select_location_reminder);
    }

    @Override
    public void preUiInit(){}

    @Override
    public void initUiViews() {
        // Every view field used later is looked up here; any null here surfaces later as a failure
        // in initUiFunctionality.
        mMapView            = (MapView)     thisView.findViewById(R.id.fsl_map_fragment);   // map view
        mAddressView        = (AppCompatAutoCompleteTextView) thisView.findViewById(R.id.fsl_location_address);     // search bar
        mRadiusSeekBar      = (Slider) thisView.findViewById(R.id.fsl_radius_seekbar);
        mDetailsContainer   = (ViewGroup) thisView.findViewById(R.id.fsl_radius_layout);
        mHistoryButton      = (ImageView)       thisView.findViewById(R.id.fsl_history_view);
        mActionSpinner      = (Spinner) thisView.findViewById(R.id.fsl_radius_action_spinner);
        mSuggestionsListView= (ListView)        thisView.findViewById(R.id.fsl_history_list);
        mSuggestionsLayout  = (ViewGroup) thisView.findViewById(R.id.fsl_history_layout);
        mAdvancedLayout = (ViewGroup) thisView.findViewById(R.id.fsl_advanced_container);
        mAdvancedStartLayout = (ViewGroup) thisView.findViewById(R.id.fsl_start_layout);
        mAdvancedExpirationLayout = (ViewGroup) thisView.findViewById(R.id.fsl_expiration_layout);
        mShowAdvancedLayout = (ViewGroup) thisView.findViewById(R.id.fsl_show_advanced_container);
        mAdvancedText = (TextView) thisView.findViewById(R.id.fsl_show_advanced_text);
        mStartTimeCheckBox = (CheckBox) thisView.findViewById(R.id.fsl_check_start);
        mEndTimeCheckBox = (CheckBox) thisView.findViewById(R.id.fsl_check_end);
        mStartDate = (TextView) thisView.findViewById(R.id.fsl_spinner_start_date);
        mStartDateContainer = thisView.findViewById(R.id.fsl_spinner_start_date_container);
        mEndDate = (TextView) thisView.findViewById(R.id.fsl_spinner_end_date);
        mEndDateContainer = thisView.findViewById(R.id.fsl_spinner_end_date_container);
        mStartTime = (TextView) thisView.findViewById(R.id.fsl_spinner_start_time);
        mStartTimeContainer = thisView.findViewById(R.id.fsl_spinner_start_time_container);
        mEndTime = (TextView) thisView.findViewById(R.id.fsl_spinner_end_time);
        mEndTimeContainer = thisView.findViewById(R.id.fsl_spinner_end_time_container);
        mBottomBarLayout = thisView.findViewById(R.id.far_bottom_layout);
        mSaveLocationView = thisView.findViewById(R.id.fsl_save_location);
        mLoadingView = thisView.findViewById(R.id.loading_view_container);
    }

    @Override
    public void initUILooks() {}

    private void initMapView() {
        // start to load google map
        mMapView.onCreate(null);
        mMapView.onResume();

        try {
            // Readies the map factories such as CameraUpdateFactory before they are used; a
            // failure is only printed, and the map still loads asynchronously below.
            MapsInitializer.initialize(getActivity());

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The callback runs on the main thread once the map exists; only then is mMap set and are
        // the listeners attached, so taps before this point are not handled.
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // the map is ready
                mMap = googleMap;
                // set map settings
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                // The single MapListener handles taps and also starts the location lookup once the
                // tiles have loaded.
                MapListener listener = new MapListener();
                mMap.setOnMapLongClickListener(listener);
                mMap.setOnMapClickListener(listener);
                mMap.setOnMapLoadedCallback(listener);
                // Marker clicks and drags both feed updatePendingMarker, so the overlay and the
                // reminder follow the marker at every drag step.
                MarkerListener markerlistener = new MarkerListener();
                mMap.setOnMarkerDragListener(markerlistener);
                mMap.setOnMarkerClickListener(markerlistener);
                mMap.getUiSettings().setZoomControlsEnabled(true);
                mMap.getUiSettings().setMapToolbarEnabled(true);
            }
        });
    }

    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Records, for a fine location denial, whether the system will still show its rationale; a
        // denial with no rationale to show means the prompt won't appear again, so the blocked
        // flag is stored as true.
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            if (grantResults[i] == PackageManager.PERMISSION_DENIED && Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
                boolean showRationale = shouldShowRequestPermissionRationale(permission);
                if (!showRationale) {
                    SharedPrefsUtils.put("key_location_p_blocked", true);
                } else {
                    SharedPrefsUtils.put("key_location_p_blocked", false);
                }
            }
        }
        // The request asked for a single permission, so only the first result is checked.
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                SharedPrefsUtils.put("key_location_p_granted", true);
                ContextCompat.checkSelfPermission(SRApplication.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION);
                // getLastLocation can return null when no fix is cached; the camera then stays
                // where it is, and the history button is enabled only when a location was found.
                mLastKnownLocation = LocationServices.FusedLocationApi
                        .getLastLocation(mGoogleApiClient);
                if (mLastKnownLocation != null) {
                    animateToLastKnownLocation();
                    mHistoryButton.setEnabled(true);
                }
                // The client exists only for this one read, so it is released once the answer is
                // handled; the guard covers a client that is already disconnected.
                if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.disconnect();
                }
            } else {
                // The denial is only recorded; the map keeps its default camera.
                SharedPrefsUtils.put("key_location_p_granted", false);
            }
        }
    }

    /**
     * Built only when the map loads with no cached location. It stays connected across a
     * permission request so that onRequestPermissionsResult can read the location with it.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Returns without building when the fragment is detached. connect() is asynchronous:
     * onConnected either asks for permission, leaving the read to onRequestPermissionsResult, or
     * reads the location at once and disconnects.
     */
    protected synchronized void buildGoogleApiClient() {
        final FragmentActivity activity = getActivity();
        if(activity == null){
            return;
        }
        mGoogleApiClient = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        // getLastLocation needs the fine location permission, so it is checked
                        // before the read.
                        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED) {
                            // The fragment's own requestPermissions is used, so the answer is
                            // delivered to this fragment's onRequestPermissionsResult rather than
                            // only to the activity.
                            requestPermissions(
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
                        } else {
                            mLastKnownLocation = LocationServices.FusedLocationApi
                                    .getLastLocation(mGoogleApiClient);
                            if (mLastKnownLocation != null) {
                                animateToLastKnownLocation();
                                mHistoryButton.setEnabled(true);
                            }
                            mGoogleApiClient.disconnect();
                        }
                    }

                    // A suspended or failed connection leaves the camera unchanged and reads no
                    // location.
                    @Override
                    public void onConnectionSuspended(int i) {
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                    }
                })
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    @Override
    public void initUiFunctionality() {
        initMapView();
        // The save button and details panel wait for the first marker; INVISIBLE keeps their
        // layout space so nothing jumps when they appear.
        mSaveLocationView.setVisibility(View.INVISIBLE);
        mDetailsContainer.setVisibility(View.INVISIBLE);
        mSaveLocationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogAddLocationToHistory();
            }
        });

        // The tag holds a Boolean for whether the history list is open. loadHistoryView unboxes
        // it, so it has to be set before the first click.
        mHistoryButton.setTag(false);
        mHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadHistoryView(v);
            }
        });

        mAddressView.setAdapter(new PlacesAutoCompleteAdapter(getActivity(), R.layout.row_suggestion));

        mAddressView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A picked suggestion is geocoded and the field is cleared; an empty string is
                // ignored.
                String address = (String) parent.getItemAtPosition(position);
                if(!TextUtils.isEmpty(address)) {
                    animateMapToAddress(address);
                    mAddressView.setText("");
                }
            }
        });

        mAddressView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter or the IME Done action searches the typed text; returning false leaves the
                // event unconsumed, so default handling still runs.
                if((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE){
                    animateMapToAddress(mAddressView.getText().toString());
                    mAddressView.setText("");
                    mAddressView.dismissDropDown();
                }
                return false;
            }
        });
        // Discrete range 1 to 10, starting at 1, which gives a 1000 m radius until the user moves
        // it.
        mRadiusSeekBar.setValueRange(1, 10, true);
        mRadiusSeekBar.setValue(1, false);

        mRadiusSeekBar.setOnPositionChangeListener(new Slider.OnPositionChangeListener() {
            @Override
            public void onPositionChanged(Slider view, boolean fromUser, float oldPos, float newPos, int oldValue, int newValue) {
                // The slider value is in kilometres, so a value of 3 becomes 3000. Before any
                // marker exists, mSelectedMarker is null and updatePendingRadius returns at once,
                // so only the radius field is written.
                int radius = newValue * 1000;
                if(mSelectedMarker != null)
                updatePendingMarker(mSelectedMarker.getPosition(), false);
                ReminderObject.getPendingReminder().setFieldRadius(radius);
                updatePendingRadius(mSelectedMarker);
            }
        });

        // Default transition written before the spinner's listener and adapter are attached.
        ReminderObject.getPendingReminder().setFieldTriggerLocationTransition(ReminderObject.TransitionType.ACTION_INSIDE.getValue());

        mActionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position is stored as the transition value itself, so the order of
                // R.array.location_action ties each row to a value; a negative position falls back
                // to 0.
                if(position > - 1) {
                    ReminderObject.getPendingReminder().setFieldTriggerLocationTransition(position);
                } else {
                    ReminderObject.getPendingReminder().setFieldTriggerLocationTransition(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_text_view,
                getResources().getStringArray(R.array.location_action));
        mActionSpinner.setAdapter(adapter);

        // Long-press deletion is offered only for rows whose creator id equals the current user's
        // id; returning false for other rows leaves the long press unconsumed.
        mSuggestionsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                final LocationObject locationObject = (LocationObject) adapterView.getItemAtPosition(position);
                if (locationObject.getCreatorId().equals(CurrentUser.getInstance().getFacebookId())) {
                    final FragmentActivity activity = getActivity();
                    if(activity == null){
                        // Returns true while detached, so the press still counts as handled even
                        // though no dialog is shown.
                        return true;
                    }
                    DialogUtils.showConfirmationDialog((AppCompatActivity) activity, getString(R.string.delete_location_conf), new DialogUtils.ConfirmationDialogCallbacks() {
                        @Override
                        public void onPositiveClicked() {
                            // The row leaves the list at once. The local pin is removed, and only
                            // then is the save button re-evaluated, since the marker's place may
                            // no longer be stored.
                            mSuggestionsAdapter.remove(locationObject);
                            mSuggestionsAdapter.notifyDataSetChanged();
                            locationObject.unpinInBackground(new DeleteCallback() {
                                @Override
                                public void done(ParseException e) {
                                    updateAddLocationView();
                                }
                            });
                            locationObject.deleteInBackground(new DeleteCallback() {
                                @Override
                                public void done(ParseException e) {
                                    // When the server delete fails, Parse's deleteEventually
                                    // queues the delete to be retried later.
                                    if(e != null){
                                        locationObject.deleteEventually();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onNegativeClicked() { }
                    });
                    return true;
                }
                return false;
            }
        });

        mSuggestionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Picking a history row moves the marker there, and toggling through
                // loadHistoryView closes the list and shows the map again.
                LocationObject clickedLocation = (LocationObject) adapterView.getItemAtPosition(position);
                updatePendingMarkerPosition(clickedLocation.getLocation());
                loadHistoryView(mHistoryButton);
            }
        });
        // The advanced section starts collapsed; the toggle swaps its visibility and the label
        // text.
        mAdvancedLayout.setVisibility(View.GONE);
        mShowAdvancedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mAdvancedLayout.getVisibility() == View.VISIBLE) {
                    mAdvancedLayout.setVisibility(View.GONE);
                    mAdvancedText.setText(getString(R.string.show_advanced_layout));
                } else {
                    mAdvancedLayout.setVisibility(View.VISIBLE);
                    mAdvancedText.setText(getString(R.string.hide_advanced_layout));
                }
            }
        });

        // Every picker starts at now, except the end time, which is one minute later: 14:05 now
        // gives an end time of 14:06.
        mLastKnownStartDate = Calendar.getInstance();
        setStartDateView(mLastKnownStartDate);
        mLastKnownEndDate = Calendar.getInstance();
        setEndDateView(mLastKnownEndDate);
        mLastKnownStartTime = Calendar.getInstance();
        setStartTimeView(mLastKnownStartTime);
        mLastKnownEndTime = Calendar.getInstance();
        mLastKnownEndTime.add(Calendar.MINUTE, 1);
        setEndTimeView(mLastKnownEndTime);
        // Both advanced sections start disabled and unchecked. The checkboxes are set before their
        // listeners are attached, so this initial state writes nothing into the reminder.
        ViewGroupUtils.enableControls(mAdvancedStartLayout, false);
        ViewGroupUtils.enableControls(mAdvancedExpirationLayout, false);
        mStartTimeCheckBox.setCheckedImmediately(false);
        mEndTimeCheckBox.setCheckedImmediately(false);

        mStartTimeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ViewGroupUtils.enableControls(mAdvancedStartLayout, isChecked);
                if (isChecked) {
                    // Checking copies the current date and time calendars into the reminder;
                    // unchecking clears the field, so no start constraint is stored.
                    ReminderObject.getPendingReminder().setFieldStartDate(mLastKnownStartDate, mLastKnownStartTime);
                } else {
                    ReminderObject.getPendingReminder().clearFieldStartDate();
                }
            }
        });
        mEndTimeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ViewGroupUtils.enableControls(mAdvancedExpirationLayout, isChecked);
                if (isChecked) {
                    ReminderObject.getPendingReminder().setFieldExpirationDate(mLastKnownEndDate, mLastKnownEndTime);
                } else {
                    ReminderObject.getPendingReminder().clearFieldExpirationDate();
                }
            }
        });

        mStartDateContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() == null){
                    return;
                }
                // Calendar values are handed straight to the picker and read back the same way, so
                // both sides use Calendar's month numbering.
                DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
                        // Only the date fields change; the calendar's time of day is left as it
                        // was.
                        mLastKnownStartDate.set(Calendar.YEAR, year);
                        mLastKnownStartDate.set(Calendar.MONTH, monthOfYear);
                        mLastKnownStartDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        setStartDateView(mLastKnownStartDate);
                        // Only the date part of the reminder's start is updated; the time part
                        // keeps whatever was set earlier.
                        ReminderObject.getPendingReminder().setFieldStartDateDate(mLastKnownStartDate.get(Calendar.YEAR), mLastKnownStartDate.get(Calendar.MONTH), mLastKnownStartDate.get(Calendar.DAY_OF_MONTH));
                    }
                }, mLastKnownStartDate.get(Calendar.YEAR), mLastKnownStartDate.get(Calendar.MONTH), mLastKnownStartDate.get(Calendar.DAY_OF_MONTH)).show(getActivity().getFragmentManager(), "startdate");
            }
        });

        mEndDateContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() == null){
                    return;
                }
                DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
                        mLastKnownEndDate.set(Calendar.YEAR, year);
                        mLastKnownEndDate.set(Calendar.MONTH, monthOfYear);
                        mLastKnownEndDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        setEndDateView(mLastKnownEndDate);
                        ReminderObject.getPendingReminder().setFieldExpirationDateDate(mLastKnownEndDate.get(Calendar.YEAR), mLastKnownEndDate.get(Calendar.MONTH), mLastKnownEndDate.get(Calendar.DAY_OF_MONTH));
                    }
                }, mLastKnownEndDate.get(Calendar.YEAR), mLastKnownEndDate.get(Calendar.MONTH), mLastKnownEndDate.get(Calendar.DAY_OF_MONTH)).show(getActivity().getFragmentManager(), "enddate");
            }
        });

        mStartTimeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() == null){
                    return;
                }
                TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                        // A fresh calendar replaces the old one, so its date is today and its
                        // seconds are the current seconds. Only hour and minute are passed on to
                        // the reminder, and the picker's final true selects 24-hour mode.
                        mLastKnownStartTime = Calendar.getInstance();
                        mLastKnownStartTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        mLastKnownStartTime.set(Calendar.MINUTE, minute);
                        setStartTimeView(mLastKnownStartTime);
                        ReminderObject.getPendingReminder().setFieldStartDateTime(mLastKnownStartTime.get(Calendar.HOUR_OF_DAY), mLastKnownStartTime.get(Calendar.MINUTE));
                    }
                }, mLastKnownStartTime.get(Calendar.HOUR_OF_DAY), mLastKnownStartTime.get(Calendar.MINUTE), true).show(getActivity().getFragmentManager(), "starttime");
            }
        });

        mEndTimeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() == null){
                    return;
                }
                TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                        // Same as the start time: today's date with the picked hour and minute,
                        // and only those two fields go to the reminder.
                        mLastKnownEndTime = Calendar.getInstance();
                        mLastKnownEndTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        mLastKnownEndTime.set(Calendar.MINUTE, minute);
                        setEndTimeView(mLastKnownEndTime);
                        ReminderObject.getPendingReminder().setFieldExpirationDateTime(mLastKnownEndTime.get(Calendar.HOUR_OF_DAY), mLastKnownEndTime.get(Calendar.MINUTE));
                    }
                }, mLastKnownEndTime.get(Calendar.HOUR_OF_DAY), mLastKnownEndTime.get(Calendar.MINUTE), true).show(getActivity().getFragmentManager(), "starttime");
            }
        });
    }

    /**
     * Handles map taps and the tiles-loaded callback; a long press does nothing.
     */
    private class MapListener implements
            GoogleMap.OnMapLongClickListener,
            GoogleMap.OnMapClickListener,
            GoogleMap.OnMapLoadedCallback {

        @Override
        public void onMapLongClick(LatLng position) {
        }

        @Override
        public void onMapClick(LatLng position) {
            updatePendingMarkerPosition(position);
        }

        @Override
        public void onMapLoaded() {
            if(mLastKnownLocation != null){
                animateToLastKnownLocation();
            } else {
                buildGoogleApiClient();
            }
        }
    }

    /**
     * Keeps the pending marker in step with clicks and drags; returning true from onMarkerClick
     * consumes the click, so the map's default click behaviour does not run.
     */
    private class MarkerListener implements
            GoogleMap.OnMarkerDragListener,
            GoogleMap.OnMarkerClickListener {

        @Override
        public boolean onMarkerClick(Marker marker) {
            // Clicking the pending marker keeps it; clicking any other marker replaces the pending
            // marker with a new one at that marker's position.
            if (mPendingMarker == marker) {
                updatePendingMarker(mPendingMarker.getPosition(), false);
            } else {
                updatePendingMarker(marker.getPosition(), true);
            }
            return true;
        }

        @Override
        public void onMarkerDrag(Marker marker) {
            updatePendingMarker(marker.getPosition(), false);
        }

        @Override
        public void onMarkerDragEnd(Marker marker) {
            updatePendingMarker(marker.getPosition(), false);
        }

        @Override
        public void onMarkerDragStart(Marker marker) {
            updatePendingMarker(marker.getPosition(), false);
        }
    }

    /**
     * The four view setters only format the calendar through FormattedTextUtils; none of them
     * touches the reminder.
     */
    public void setStartDateView(Calendar date) {
        String dateToShow = FormattedTextUtils.getFormattedDayMonthYearDate(date);
        mStartDate.setText(dateToShow);
    }

    public void setEndDateView(Calendar date) {
        String dateToShow = FormattedTextUtils.getFormattedDayMonthYearDate(date);
        mEndDate.setText(dateToShow);
    }

    public void setStartTimeView(Calendar date) {
        String timeToShow = FormattedTextUtils.getFormattedTime(date);
        mStartTime.setText(timeToShow);
    }

    public void setEndTimeView(Calendar date) {
        String timeToShow = FormattedTextUtils.getFormattedTime(date);
        mEndTime.setText(timeToShow);
    }

    @Override
    public void onVisibilityChanged(boolean visible) {}

    /**
     * Flips the Boolean tag to decide the direction. Opening hides the map, shows the list and
     * turns the button to -45 degrees; closing turns it back to 0 and swaps the views again.
     */
    protected void loadHistoryView(View view) {
        final boolean show = !(boolean) view.getTag();
        view.setTag(show);

        if (show) {
            mMapView.setVisibility(View.GONE);
            mSuggestionsLayout.setVisibility(View.VISIBLE);
            AnimUtils.rotateView(mHistoryButton, 0f, -45f);

            // An open with the refresh flag cleared shows the rows already loaded without querying
            // again.
            if(!mNeedToRefreshHistory)
                return;

            loadHistory();
        } else {
            AnimUtils.rotateView(mHistoryButton, -45f, 0f);
            mMapView.setVisibility(View.VISIBLE);
            mSuggestionsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The flag is cleared first, so a second open while the queries are running does not start
     * another load. The user's own suggestions build a new adapter, and the recipients'
     * suggestions are appended when the second query returns. The loading view is hidden on every
     * exit path.
     */
    private void loadHistory(){
        mNeedToRefreshHistory = false;
        if (mSuggestionsAdapter != null)
            mSuggestionsAdapter.clear();
        mLoadingView.setVisibility(View.VISIBLE);
        LocationObject.getMySuggestions(new FindCallback<LocationObject>() {
            @Override
            public void done(List<LocationObject> locations, ParseException e) {
                if (e != null) {
                    mLoadingView.setVisibility(View.GONE);
                    LogUtils.e(TAG, "getLocationsSuggestions", e);
                    return;
                }
                // The callback can arrive after the fragment has left its activity; the adapter
                // needs a context, so loading stops there.
                FragmentActivity activity = getActivity();
                if(activity == null){
                    mLoadingView.setVisibility(View.GONE);
                    return;
                }
                // The results are copied into a new list, so later adds and removes on the adapter
                // don't act on the query's own list.
                mSuggestionsAdapter = new LocationSuggestionsListAdapter(activity, new ArrayList<>(locations));
                mSuggestionsListView.setAdapter(mSuggestionsAdapter);

                ReminderObject pendingReminder = ReminderObject.getPendingReminder();
                LocationObject.getSuggestionsForRecipients(pendingReminder.getFieldRecipients(), new FindCallback<LocationObject>() {
                    @Override
                    public void done(List<LocationObject> locations, ParseException e) {
                        // If this second query fails, the list keeps only the user's own
                        // suggestions.
                        mLoadingView.setVisibility(View.GONE);
                        if (e != null) {
                            LogUtils.e(TAG, "getLocationsSuggestions", e);
                            return;
                        }
                        if (!CollectionUtils.isEmpty(locations)) {
                            mSuggestionsAdapter.addAll(locations);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onKeyboardHidden() {
        // The details panel comes back only when a marker exists, so it is never shown before the
        // first placement.
        if(mPendingMarker != null){
            mDetailsContainer.setVisibility(View.VISIBLE);
        } else {
            mDetailsContainer.setVisibility(View.INVISIBLE);
        }
        mBottomBarLayout.setVisibility(View.VISIBLE);
        super.onKeyboardHidden();
    }

    @Override
    public void onKeyboardShown() {
        // GONE, rather than INVISIBLE, also stops marker updates from showing the panel while the
        // keyboard is up, because those only switch it on when it is not GONE.
        mDetailsContainer.setVisibility(View.GONE);
        mBottomBarLayout.setVisibility(View.GONE);
        super.onKeyboardShown();
    }

    @Override
    protected void onNewIntentReceived(Intent intent) {}

    @Override
    public void postUiInit() {}

    @Override
    public void onResume() {
        super.onResume();
        // The map view follows the fragment's pause and resume; initMapView has resumed it once
        // already when the view was first made.
        mMapView.onResume();
        // Next is enabled only once a pending marker exists.
        enableNextButton(mPendingMarker != null);
    }

    /**
     * Places the pending marker at the given loc, replacing an existing
     * marker when recreate is set, and updates its radius overlay.
     */
    private void updatePendingMarker(LatLng loc, boolean recreate) {
        // A panel hidden as GONE by the open keyboard stays hidden; onKeyboardHidden restores it
        // later.
        if(mDetailsContainer.getVisibility() != View.GONE){
            mDetailsContainer.setVisibility(View.VISIBLE);
        }
        if(recreate) {
            if(mPendingMarker != null) {
                mPendingMarker.remove();
            }
            // The recreate path comes from clicking some other marker: the old pending marker is
            // removed, so only one stays on the map.
            mPendingMarker = mMap.addMarker(getMarkerOptions(loc, true));
        } else {
            if(mPendingMarker != null) {
                mPendingMarker.setPosition(loc);
            } else {
                mPendingMarker = mMap.addMarker(getMarkerOptions(loc, true));
            }
        }
        // The radius overlay is refreshed before the save button, so the reminder holds the new
        // position before the async existence check starts.
        updatePendingRadius(mPendingMarker);
        updateAddLocationView();
    }

    /**
     * Shows the save button only when no stored location has exactly the marker's position; the
     * count comes back asynchronously, so the button updates a moment after the marker moves.
     */
    private void updateAddLocationView() {
        if(mPendingMarker == null){
            mSaveLocationView.setVisibility(View.INVISIBLE);
            return;
        }
        LocationObject.isLocationExists(mPendingMarker.getPosition(), new CountCallback() {
            @Override
            public void done(int count, ParseException e) {
                if(count == 0){
                    mSaveLocationView.setVisibility(View.VISIBLE);
                } else {
                    mSaveLocationView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    private void updatePendingRadius(Marker marker) {
        if(marker == null){
            return;
        }
        // Also writes the marker's position as the reminder's trigger location and enables Next,
        // so any successful radius update makes the reminder ready to advance.
        this.mSelectedMarker = marker;
        ReminderObject.getPendingReminder().setFieldTriggerLocation(mSelectedMarker.getPosition());
        enableNextButton(true);
        // Same scaling as the slider listener: a slider value of 4 gives 4000. The value is
        // written to the pending reminder, and the overlay is twice as wide, its diameter.
        int radius = mRadiusSeekBar.getValue() * 1000;
        ReminderObject.getPendingReminder().setFieldRadius(radius);
        FragmentActivity activity = getActivity();
        if(activity == null){
            return;
        }
        BitmapDescriptor bitmapImg = RadiusUtils.getRadiusView(activity);
        // The image is applied only when the overlay is first created; after that the existing
        // overlay is moved and resized.
        if (mPendingRadius != null) {
            mPendingRadius.setPosition(marker.getPosition());
            // GroundOverlay dimensions are width and height in meters. Both are set to the
            // diameter, so a value of 4000 draws an 8000 m wide square image centred on the
            // marker, whose circle has the 4000 m trigger radius.
            mPendingRadius.setDimensions(radius * 2, radius * 2);
        } else {
            mPendingRadius = mMap.addGroundOverlay(new GroundOverlayOptions()
                    .image(bitmapImg)
                    .position(marker.getPosition(), radius * 2, radius * 2)
                    .transparency(0.4f));
        }
        // The camera is fitted to the overlay's bounds, so the whole circle comes into view after
        // each change.
        updateCamera(mPendingRadius.getBounds());
    }

    private MarkerOptions getMarkerOptions(LatLng location, boolean draggable) {
        // An anchor of (0.5, 1.0) puts the icon's bottom centre, the pin's tip, on the location;
        // every caller in this file passes draggable as true.
        return new MarkerOptions()
                .anchor(0.5f, 1.0f)
                .position(location)
                .title("")
                .snippet("")
                .draggable(draggable);
    }

    private void animateMapToAddress(final String location) {
        // Geocoding runs in doInBackground, off the main thread, and returns null when the
        // fragment is detached. onPostExecute runs on the main thread, uses only the first match,
        // and shows a toast when nothing is found.
        new AsyncTask<Void, Void, List<Address>>() {
            @Override
            protected List<Address> doInBackground(Void... voids) {
                FragmentActivity activity = getActivity();
                if(activity == null){
                    return null;
                }
                return MapUtils.getLocationsFromAddresses(activity, location);
            }

            @Override
            protected void onPostExecute(final List<Address> address) {
                super.onPostExecute(address);
                if (!CollectionUtils.isEmpty(address)) {
                    Address loc = address.get(0);
                    final LatLng place = new LatLng(loc.getLatitude(), loc.getLongitude());
                    updatePendingMarkerPosition(place);
                    // The marker update has already fitted the camera to the radius; this then
                    // centres the camera on the place at zoom 15.
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(place, ZOOM_PLACE));
                } else {
                    LogUtils.toast(getString(R.string.location_not_found_error));
                }
            }
        }.execute();
    }

    @Override
    protected void onNextButtonClicked(View v) {
        // Moves forward in the flow; the reminder fields were already written while the user
        // edited.
        mActivityCallback.onMoveToNextFragment(true);
    }

    /**
     * Shows a dialog that asks for a name and a public flag; nothing is shown while the fragment
     * is not visible.
     */
    private void showDialogAddLocationToHistory() {
        if(!isVisible()){
            return;
        }
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.SRDialogTheme) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                final AppCompatEditText locationNameET = (AppCompatEditText) dialog.findViewById(R.id.pvln_search_edittext);
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                        // The back key, on release, hides the keyboard and dismisses the dialog.
                        // The key listener is cleared first, so the dismiss cannot trigger it
                        // again.
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                            if(dialog != null){
                                dialog.setOnKeyListener(null);
                            }
                            SoftKeyboardUtils.hideSoftKeyboard(locationNameET);
                            dialogInterface.dismiss();
                            return true;
                        } else {
                            return false; //false <=> you shall not consume the event
                        }
                    }
                });
            }

            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                // An empty name puts an error on the field and keeps the dialog open, since super
                // is not called. Otherwise the location is pinned locally and also saved to the
                // server with the chosen public flag.
                AppCompatEditText locationNameET = (AppCompatEditText) fragment.getDialog().findViewById(R.id.pvln_search_edittext);
                CheckBox isPublicCB = (CheckBox) fragment.getDialog().findViewById(R.id.pvl_switche_public);
                boolean isPublic = isPublicCB.isChecked();
                String locationName = locationNameET.getText().toString();
                if(!TextUtils.isEmpty(locationName)){
                    LocationObject locationObject = new LocationObject();
                    locationObject.setCreatorId(CurrentUser.getInstance().getFacebookId());
                    locationObject.setCreatorName(CurrentUser.getInstance().getDisplayName());
                    // Reads the pending marker; the save button that opens this dialog is shown
                    // only while a marker exists.
                    locationObject.setLocation(mPendingMarker.getPosition());
                    locationObject.setLocationName(locationName);
                    locationObject.pinInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            // The history reloads only after the local pin finishes, so the new
                            // entry appears in the list.
                            loadHistory();
                        }
                    });
                    locationObject.saveLocationToServer(isPublic);
                    // Hidden at once, because the place now counts as saved.
                    mSaveLocationView.setVisibility(View.INVISIBLE);
                    SoftKeyboardUtils.hideSoftKeyboard(locationNameET);
                    super.onPositiveActionClicked(fragment);
                } else {
                    locationNameET.setError(getString(R.string.required));
                }
            }

            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                AppCompatEditText locationNameET = (AppCompatEditText) fragment.getDialog().findViewById(R.id.pvln_search_edittext);
                SoftKeyboardUtils.hideSoftKeyboard(locationNameET);
                super.onNegativeActionClicked(fragment);
            }
        };

        builder.positiveAction(getString(R.string.save))
                .negativeAction(getString(R.string.discard))
                .contentView(R.layout.popup_view_location_name);

        DialogFragment fragment = DialogFragment.newInstance(builder);
        fragment.show(getFragmentManager(), null);
    }

    @Override
    protected void onBackButtonClicked(View v) {
        // Marks the history as stale, so it is fetched again when the user returns to this step.
        mNeedToRefreshHistory = true;

        boolean isHistoryViewVisible = false;
        try {
            // A missing or non-Boolean tag falls back to false, so navigation never fails on it.
            isHistoryViewVisible = (boolean) mHistoryButton.getTag();
        } catch (Exception ignored) {
        }
        // An open history list is closed first, so the tag and the button's rotation are reset
        // before leaving.
        if(isHistoryViewVisible){
            loadHistoryView(mHistoryButton);
        }
        mActivityCallback.onMoveToNextFragment(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the keyboard so it does not stay open once the fragment is no longer visible.
        hideSoftKeyBoard();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The map view needs its lifecycle calls forwarded by hand; pause, low memory and destroy
        // follow the fragment's own.
        mMapView.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
        // The client stays connected while a permission answer is awaited; one that never comes
        // back is released here.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    private void updateCamera(LatLngBounds bounds) {
        // Null bounds are ignored; the padding is a tenth of the map view's width.
        if (bounds != null) {
            updateCamera(CameraUpdateFactory.newLatLngBounds(bounds, getBoundsPadding()));
        }
    }

    private void updateCamera(CameraUpdate cameraUpdate) {
        if (cameraUpdate != null) {
            try {
                // Fitting bounds can throw when the map view has not been laid out yet; such an
                // error is only logged, and the camera stays where it was.
                mMap.animateCamera(cameraUpdate);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * For example, a measured width of 1080 px gives 108 px of padding; before the first measure
     * the width is 0, so the padding is 0.
     */
    private int getBoundsPadding() {
        final int width = mMapView.getMeasuredWidth();
        if (width > 0) {
            return (int) (width * .1);
        }
        return 0;
    }

    /**
     * Entry point for taps, geocoded addresses and history picks: it creates the marker the first
     * time and moves it afterwards, and each move refreshes the radius overlay, the reminder's
     * trigger and the save button.
     */
    private void updatePendingMarkerPosition(LatLng position) {
        if(mDetailsContainer.getVisibility() != View.GONE){
            mDetailsContainer.setVisibility(View.VISIBLE);
        }

        if(mPendingMarker == null){
            updatePendingMarker(position, false);
        } else {
            mPendingMarker.setPosition(position);
            updatePendingRadius(mPendingMarker);
        }
        updateAddLocationView();
    }

    private void animateToLastKnownLocation(){
        // Does nothing without a cached location; otherwise the camera animates to it at the app's
        // default zoom.
        if(mLastKnownLocation != null)
            updateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLastKnownLocation.getLatitude(), mLastKnownLocation.getLongitude()), Constants.MAP_DEFAULT_ZOOM));
    }
}
