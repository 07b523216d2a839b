/*
 * Shows one reminder that has fired and lets the user snooze it, mark it done, or ignore its
 * sender. The reminder and a callbacks object are stored before the view exists, and
 * initUiFunctionality relies on the view fields found by initUiViews, so those lookups must run
 * first. initUiFunctionality attaches the action listeners and then calls showReminderDetails,
 * which fills the layout from the reminder's fields. That method switches between a timed section
 * and a location section, and shows or hides the recipients, summary, message, item list and
 * contacts depending on whether each has data. The snooze, done and ignore actions all end in
 * closeCurrentReminder, which passes the reminder and this fragment to the callbacks.
 */
package com.bratanor.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatRatingBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.bratanor.adapters.ItemsListAdapter;
import com.bratanor.adapters.RecipientsListRecyclerAdapter;
import com.bratanor.adapters.ViewContactsListAdapter;
import com.bratanor.application.SRApplication;
import com.bratanor.base.BaseFragment;
import com.bratanor.base.BasePopUp;
import com.bratanor.custom.objects.ContactObject;
import com.bratanor.custom.objects.CustomLinkify;
import com.bratanor.custom.objects.FriendObject;
import com.bratanor.custom.objects.TouchEventInterceptor;
import com.bratanor.custom.views.SRCheckBox;
import com.bratanor.parse.objects.IgnoreListObject;
import com.bratanor.parse.objects.ReminderObject;
import com.bratanor.socialreminder.R;
import com.bratanor.utils.AddressUtils;
import com.bratanor.utils.CollectionUtils;
import com.bratanor.utils.DateUtils;
import com.bratanor.utils.MapUtils;
import com.bratanor.utils.NotifyUtils;
import com.bratanor.utils.PicassoUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Class that represent the fragment that shows the current active reminder.
 */
public class FragmentPendingReminder extends BaseFragment {

    public static final String TAG = "FragmentPendingReminder";
    /**
     * Ids of the three action views; they are the same ids initUiViews looks up for mSnooze, mDone
     * and mIgnore.
     */
    private static final int SNOOZE = R.id.rpn_snooze;
    private static final int ACCEPT = R.id.rpn_done;
    private static final int OTHER = R.id.rpn_ingnore;
    /**
     * A single interceptor instance is shared by every instance of this fragment, and
     * showReminderDetails sets it as the touch listener on both the item list and the contacts
     * list.
     */
    private static final TouchEventInterceptor mInterceptListener = new TouchEventInterceptor();
    /**
     * Static, so every instance shares it; each onCreate writes it again from the same string
     * resource.
     */
    private static String mAdPlacementId;
    ViewGroup mDetailsContentView;
    // Data items
    private ReminderObject mReminder = null;
    ImageView mSenderImageView;
    private ImageView mIgnore;
    private Button mSnooze;
    private Button mDone;
    ScrollView mScrollView;
    /**
     * Set through setCallbacks or newInstance; closeCurrentReminder uses it without a null check,
     * so it must be set before any action button is pressed.
     */
    private FragmentCallbacks mCallbacks;
    private RecyclerView mRecipientsListView;
    private TextView mRecipientTextView;
    TextView mSummaryTextView;
    private TextView mSummarySenderTextView;
    TextView mRepeatTextView;
    TextView mExpirationTextView;
    ViewGroup mRepeatContainer;
    ViewGroup mStartTimeContentView;
    ViewGroup mExpirationContainer;
    ViewGroup mSummaryFromToContainer;
    private ViewGroup mRecipientsContainer;
    private ViewGroup mRecipientContainer;
    private ImageView mRecipientImageView;
    TextView mAddressView;
    ImageView mStaticMapView;
    ViewGroup mMessageContentView;
    TextView mMessageTextView;
    TextView mTimedTimeView;
    TextView mTimedDateView;
    TextView mTimedDayOfWeekView;
    TextView mLocationStartTime;
    TextView mLocationStartDate;
    TextView mLocationStartDayOfWeek;
    TextView mLocationExpirationDate;
    TextView mLocationExpirationTime;
    TextView mLocationExpirationDayOfWeek;
    TextView mTransitionTextView;
    ImageView mTransitionImageView;
    ListView mItemsListView;
    ListView mContactsListView;
    ViewGroup mActivationContentView;
    ViewGroup mAdContentView;
    ViewGroup mContactsContentView;
    ViewGroup mTimedContentView;
    ViewGroup mLocationContentView;
    ViewGroup mLocationExpirationTimeContentView;
    ViewGroup mListContentView;
    /**
     * Ad views.
     */
    TextView mAdCallToActionView;
    TextView mAdTitleView;
    TextView mAdbodyView;
    TextView mAdSocialContext;
    ImageView mAdIconView;
    ImageView mAdCoverImageView;
    private AppCompatRatingBar mAdRatingView;
    View mBackButton;
    // Adapters
    ItemsListAdapter mItemsAdapter;

    /**
     * Get the reminder object this fragment represents.
     *
     * @return The reminder.
     */
    public ReminderObject getReminder() {
        return mReminder;
    }

    /**
     * Set the callback for this fragment.
     *
     * @param callbacks The fragment listener callbacks.
     */
    public void setCallbacks(FragmentCallbacks callbacks) {
        this.mCallbacks = callbacks;
    }

    /**
     * Create a new instance of this fragment.
     *
     * @param reminder The reminder this fragment should represent.
     * @param callbacks The fragment callbacks object to pass to it.
     * @return A new instance of this fragment.
     */
    public static FragmentPendingReminder newInstance(ReminderObject reminder, FragmentCallbacks callbacks) {
        // The reminder and callbacks are kept only in instance fields; showReminderDetails and
        // closeCurrentReminder dereference both, so both must be set before the view is built.
        FragmentPendingReminder f = new FragmentPendingReminder();
        f.setCallbacks(callbacks);
        f.setReminder(reminder);
        return f;
    }

    /**
     * Set the reminder for this fragment.
     *
     * @param reminder The reminder for this fragment.
     */
    public void setReminder(ReminderObject reminder) {
        this.mReminder = reminder;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resolves the placement id from resources once each time a fragment instance is created.
        mAdPlacementId = getResources().getString(R.string.facebook_ads_placement_id);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Hands this layout resource to BaseFragment's three-argument onCreateView instead of
        // inflating here.
        return super.onCreateView(inflater, container, R.layout.fragment_pending_reminder);
    }

    @Override
    public void preUiInit() {
        // do nothing
    }

    @Override
    public void initUILooks() {
        // nothing to do
    }

    @Override
    protected void onNewIntentReceived(Intent intent) {
        // do nothing
    }

    @Override
    public void postUiInit() {
        // do nothing
    }

    @Override
    public void initUiViews() {

        // thisView is the root view that BaseFragment keeps; each cast must match the widget type
        // declared in fragment_pending_reminder, or a ClassCastException is thrown here.
        mSnooze = (Button) thisView.findViewById(R.id.rpn_snooze);
        mDone = (Button)  thisView.findViewById(R.id.rpn_done);
        mIgnore = (ImageView) thisView.findViewById(R.id.rpn_ingnore);
        // Get reference to the sender image view
        mSenderImageView = (ImageView) thisView.findViewById(R.id.details_sender_image);
        mLocationContentView = (ViewGroup) thisView.findViewById(R.id.locationf_content);
        mTimedContentView = (ViewGroup) thisView.findViewById(R.id.timedf_content);
        mMessageContentView = (ViewGroup) thisView.findViewById(R.id.messagef_content);
        mMessageTextView = (TextView) thisView.findViewById(R.id.messagef_text);
        mSummaryTextView = (TextView) thisView.findViewById(R.id.summaryf_text);
        mSummarySenderTextView = (TextView) thisView.findViewById(R.id.summaryf_from);
        mItemsListView = (ListView) thisView.findViewById(R.id.listf_items_list);
        mListContentView = (ViewGroup) thisView.findViewById(R.id.listf_content);
        mContactsContentView = (ViewGroup) thisView.findViewById(R.id.contactsf_content);
        mScrollView = (ScrollView) thisView.findViewById(R.id.rr_scrollview);
        mContactsListView = (ListView) thisView.findViewById(R.id.contactsf_list);
        mStaticMapView = (ImageView) thisView.findViewById(R.id.locationf_static_map);
        mTimedTimeView = (TextView) thisView.findViewById(R.id.timedf_time);
        mTimedDayOfWeekView = (TextView) thisView.findViewById(R.id.timedf_dayofweek);
        mTimedDateView = (TextView) thisView.findViewById(R.id.timedf_date);
        mActivationContentView = (ViewGroup) thisView.findViewById(R.id.rfm_activation_container);
        mAddressView = (TextView) thisView.findViewById(R.id.locationf_address);
        mDetailsContentView = (ViewGroup) thisView.findViewById(R.id.rpn_content);
        mTransitionTextView = (TextView) thisView.findViewById(R.id.locationf_transition_text);
        mTransitionImageView = (ImageView) thisView.findViewById(R.id.locationf_transition_image);
        // Uses the same id as mRecipientContainer below, so both fields point at one view.
        mSummaryFromToContainer = (ViewGroup) thisView.findViewById(R.id.header_recipient_container);
        mRepeatContainer = (ViewGroup) thisView.findViewById(R.id.timedf_repeat_container);
        mExpirationContainer = (ViewGroup) thisView.findViewById(R.id.timedf_expiration_container);
        mRepeatTextView = (TextView) thisView.findViewById(R.id.timedf_repeat_text);
        mExpirationTextView = (TextView) thisView.findViewById(R.id.timedf_expiration_text);
        mLocationExpirationTimeContentView = (ViewGroup) thisView.findViewById(R.id.locationf_expiration_container);
        mStartTimeContentView = (ViewGroup) thisView.findViewById(R.id.locationf_start_date_container);

        mLocationStartDate = (TextView) thisView.findViewById(R.id.locationf_start_date_date);
        mLocationStartTime = (TextView) thisView.findViewById(R.id.locationf_start_date_time);
        mLocationStartDayOfWeek = (TextView) thisView.findViewById(R.id.locationf_start_date_dayofweek);

        mLocationExpirationDate = (TextView) thisView.findViewById(R.id.locationf_expiration_date_date);
        mLocationExpirationTime = (TextView) thisView.findViewById(R.id.locationf_expiration_date_time);
        mLocationExpirationDayOfWeek = (TextView) thisView.findViewById(R.id.locationf_expiration_dayofweek);
        // Ad View
        mAdContentView = (ViewGroup) thisView.findViewById(R.id.adf_content);
        mAdCallToActionView = (TextView) thisView.findViewById(R.id.adf_call_to_action);
        mAdTitleView = (TextView) thisView.findViewById(R.id.adf_title);
        mAdRatingView = (AppCompatRatingBar) thisView.findViewById(R.id.adf_rating_bar);
        mAdbodyView = (TextView) thisView.findViewById(R.id.adf_body);
        mAdSocialContext = (TextView) thisView.findViewById(R.id.adf_social_context);
        mAdIconView = (ImageView) thisView.findViewById(R.id.adf_icon);
        mAdCoverImageView = (ImageView) thisView.findViewById(R.id.adf_cover_image);

        // Outer recipients block; showReminderDetails hides it when the reminder has no
        // recipients.
        mRecipientsContainer = (ViewGroup)  thisView.findViewById(R.id.header_recipients_container);
        // Same view as mSummaryFromToContainer. showReminderDetails first sets it to GONE through
        // that field, and then, with exactly one recipient, sets it back to VISIBLE through this
        // one. The end state therefore depends on the recipient count.
        mRecipientContainer = (ViewGroup)  thisView.findViewById(R.id.header_recipient_container);
        mRecipientsListView = (RecyclerView)  thisView.findViewById(R.id.details_recipients_list);
        mRecipientTextView = (TextView)  thisView.findViewById(R.id.details_recipient_name);
        mRecipientImageView = (ImageView)  thisView.findViewById(R.id.details_recipient_image);
    }

    @Override
    public void initUiFunctionality() {

        // A new snooze popup is built on every click, so its option listeners always act on the
        // current mReminder.
        mSnooze.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final BasePopUp snoozeFilterPopUp = new BasePopUp(v.getContext(), v, R.layout.popup_snooze);
                final View contentView = snoozeFilterPopUp.getContentView();
                View tenMinView = contentView.findViewById(R.id.ps_10_min);
                View fiveMinView = contentView.findViewById(R.id.ps_5_min);
                View oneMinView = contentView.findViewById(R.id.ps_1_min);
                TextView nextTimeView = (TextView) contentView.findViewById(R.id.ps_next_time);
                View nextTimeSeperationView = contentView.findViewById(R.id.ps_next_time_seperator);


                tenMinView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        snoozeFilterPopUp.dismiss();
                        // Each option passes its own count (10, 5 or 1) to snooze and then closes
                        // the fragment. Closing does not wait for the snooze to finish.
                        mReminder.snooze(10);
                        closeCurrentReminder();
                    }
                });

                fiveMinView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        snoozeFilterPopUp.dismiss();
                        mReminder.snooze(5);
                        closeCurrentReminder();
                    }
                });

                oneMinView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        snoozeFilterPopUp.dismiss();
                        mReminder.snooze(1);
                        closeCurrentReminder();
                    }
                });

                // The "next time" option is offered only for location-triggered reminders. For any
                // other trigger, it and its separator are hidden and its listener is cleared.
                if (mReminder.getFieldTrigger() == ReminderObject.Trigger.LOCATION.getValue()) {
                    nextTimeView.setVisibility(View.VISIBLE);
                    nextTimeSeperationView.setVisibility(View.VISIBLE);
                    nextTimeView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            snoozeFilterPopUp.dismiss();
                            // Reactivates the reminder asynchronously with true as the second
                            // argument. The UI notification and the close happen only in the
                            // completion callback, so the fragment stays open until activation
                            // reports back.
                            mReminder.activateReminderAsync(new ReminderObject.ActivationCallbacks() {
                                @Override
                                public void onReminderActivationDone(boolean isActive) {
                                    NotifyUtils.notifyUIOnReminderActivationChanged(mReminder.getObjectId(), isActive);
                                    closeCurrentReminder();
                                }
                            }, true);
                        }
                    });
                    // Builds the label as the next_time_location string, a space, "i ", the
                    // transition name and a space, then the_location. For an ACTION_INSIDE
                    // reminder, the middle part is ACTION_UPON_ENTER's name.
                    StringBuilder nextTimeNotifyBuilder = new StringBuilder(getString(R.string.next_time_location) + " ");
                    nextTimeNotifyBuilder.append("i ");
                    // ACTION_INSIDE is grouped with ACTION_UPON_ENTER. Every other transition
                    // value, including ones not listed here, falls through to the exit wording.
                    if (mReminder.getFieldTriggerLocationTransition()
                            == ReminderObject.TransitionType.ACTION_INSIDE.getValue()
                            || mReminder.getFieldTriggerLocationTransition()
                            == ReminderObject.TransitionType.ACTION_UPON_ENTER.getValue()) {
                        nextTimeNotifyBuilder.append(ReminderObject.TransitionType.ACTION_UPON_ENTER.getName() + " ");
                    } else {
                        nextTimeNotifyBuilder.append(ReminderObject.TransitionType.ACTION_UPON_EXIT.getName() + " ");
                    }
                    nextTimeNotifyBuilder.append(getString(R.string.the_location));
                    nextTimeView.setText(nextTimeNotifyBuilder.toString());

                } else {
                    nextTimeSeperationView.setVisibility(View.GONE);
                    nextTimeView.setVisibility(View.GONE);
                    nextTimeView.setOnClickListener(null);
                }

                // Shown only after all option listeners and visibility are set, so the popup opens
                // in its final state.
                snoozeFilterPopUp.show();
            }
        });

        mDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done calls no method on the reminder; it only closes the fragment.
                closeCurrentReminder();
            }
        });
        mIgnore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ignore button opens a second popup whose single option adds the sender to
                // the ignore list.
                final BasePopUp otherFilterPopUp = new BasePopUp(v.getContext(), v, R.layout.popup_other);
                View contentView = otherFilterPopUp.getContentView();
                View ignoreUser = contentView.findViewById(R.id.po_ignore_user);
                ignoreUser.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        otherFilterPopUp.dismiss();
                        // Stores both the sender id and the sender name taken from the reminder,
                        // then closes the fragment.
                        IgnoreListObject.addToIgnoreList(mReminder.getFieldSenderId(), mReminder.getFieldSenderName());
                        closeCurrentReminder();
                    }
                });

                otherFilterPopUp.show();
            }
        });
        // The recipients RecyclerView gets a horizontal layout manager built on the application
        // context. It is set here, before showReminderDetails may attach an adapter to that list.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(SRApplication.getInstance(), LinearLayoutManager.HORIZONTAL, false);
        mRecipientsListView.setLayoutManager(linearLayoutManager);

        // The ad container is hidden before the details are shown, and loadAdView does not change
        // it.
        mAdContentView.setVisibility(View.GONE);
        // Uses the hosting activity as the context for image loading and the list adapters.
        showReminderDetails(getActivity());
    }

    /**
     * Call the callbacks to close this fragment.
     */
    public void closeCurrentReminder() {
        // Throws NullPointerException if no callbacks were set.
        mCallbacks.closeFragment(mReminder, this);
    }


    /**
     * Show the notification details for the current notification.
     *
     * @param context App context to be used to load images with Picasso.
     */
    protected void showReminderDetails(Context context) {
        // Ignoring is offered only for reminders that were not sent by the current user.
        if (mReminder.isFromMe()) {
            mIgnore.setVisibility(View.GONE);
        } else {
            mIgnore.setVisibility(View.VISIBLE);
        }
        if (mDetailsContentView.getVisibility() != View.VISIBLE) {
            mDetailsContentView.setVisibility(View.VISIBLE);
        }

        // Called before any field is filled; its body is empty.
        loadAdView(context);

        // Set the sender image
        String senderImageUri = mReminder.getFieldSenderImageUri();
        // Loads the sender image into the header, with the no_fb_img drawable passed along to the
        // loader.
        PicassoUtils.load(context, senderImageUri, mSenderImageView, null, R.drawable.no_fb_img, true);
        // Hides the header recipient view. With exactly one recipient, the branch below makes the
        // same view visible again through mRecipientContainer.
        mSummaryFromToContainer.setVisibility(View.GONE);
        // Set the sender name
        String senderName = mReminder.getFieldSenderName();

        mSummarySenderTextView.setText(senderName);
        // Chooses a layout by count. With one recipient, the name and image go in the
        // single-recipient view. With more than one, a horizontal list is used. With zero, the
        // whole block is hidden. The list must be non-null.
        List<FriendObject> recipients = mReminder.getFieldRecipients();
        if (recipients.size() == 1) {
            mRecipientsContainer.setVisibility(View.VISIBLE);
            mRecipientContainer.setVisibility(View.VISIBLE);
            mRecipientsListView.setVisibility(View.GONE);
            mRecipientTextView.setText(mReminder.getFirstRecipientName());
            PicassoUtils.load(SRApplication.getInstance(), mReminder.getFieldRecipientImageUri(), mRecipientImageView, null, R.drawable.no_fb_img, true);
        } else if (recipients.size() > 1) {
            mRecipientsContainer.setVisibility(View.VISIBLE);
            mRecipientContainer.setVisibility(View.GONE);
            mRecipientsListView.setVisibility(View.VISIBLE);
            // The adapter takes an ArrayList, so the recipients list must actually be an
            // ArrayList, or this cast throws ClassCastException.
            RecipientsListRecyclerAdapter adapter = new RecipientsListRecyclerAdapter(SRApplication.getInstance(), (ArrayList<FriendObject>) recipients);
            mRecipientsListView.setAdapter(adapter);
        } else {
            mRecipientsContainer.setVisibility(View.GONE);
        }

        // Set the type of reminder
        if (mReminder.getFieldTrigger() == ReminderObject.Trigger.TIMED.getValue()) {
            mLocationContentView.setVisibility(View.GONE);
            mTimedContentView.setVisibility(View.VISIBLE);
            Date timedReminderTime = mReminder.getFieldTriggerTime();
            mTimedTimeView.setText(DateUtils.getTimeFromDate(timedReminderTime));
            mTimedDateView.setText(DateUtils.getDateStringFromDate(timedReminderTime));
            mTimedDayOfWeekView.setText(DateUtils.getDayOfWeekFromDate(timedReminderTime));
            // The repeat text is the repeat mode's name, a newline, and, for WEEKLY only,
            // comma-separated short day names. For example, week days {Calendar.MONDAY,
            // Calendar.WEDNESDAY} give the WEEKLY name, a newline, then the Monday short name, a
            // comma and the Wednesday short name.
            if (mReminder.getFieldRepeat() != ReminderObject.Repeat.OFF.getValue()) {
                StringBuilder repeatText = new StringBuilder();
                repeatText.append(ReminderObject.Repeat.getValueOf(mReminder.getFieldRepeat()).getName());
                repeatText.append("\n");
                if (mReminder.getFieldRepeat() == ReminderObject.Repeat.WEEKLY.getValue()) {
                    // Writes a comma before every day except the first, so the list has no leading
                    // or trailing comma.
                    boolean first = true;
                    for (int day : mReminder.getFieldRepeatWeekDays()) {
                        Calendar calendar = Calendar.getInstance();
                        // Day values must be Calendar.DAY_OF_WEEK numbers (1 Sunday to 7
                        // Saturday); only the day name of the resulting date is used.
                        calendar.set(Calendar.DAY_OF_WEEK, day);
                        if (!first) {
                            repeatText.append(",");
                        } else {
                            first = false;
                        }
                        repeatText.append(DateUtils.getShortDayOfWeekFromDate(calendar.getTime()));
                    }
                }
                mRepeatTextView.setText(repeatText);
                Date repeatExpirationDate = mReminder.getFieldExpirationDate();
                // The expiration row appears under a repeating timed reminder only when an
                // expiration date is set; otherwise it is hidden.
                if (repeatExpirationDate != null && repeatExpirationDate != JSONObject.NULL) {
                    CharSequence expirationDateString = DateUtils.getDateStringFromDate(repeatExpirationDate);
                    mExpirationTextView.setText(expirationDateString);
                    mExpirationContainer.setVisibility(View.VISIBLE);
                } else {
                    mExpirationContainer.setVisibility(View.GONE);
                }

                mRepeatContainer.setVisibility(View.VISIBLE);
            } else {
                // A reminder with repeat OFF shows neither the repeat row nor the expiration row,
                // because that row sits inside this branch.
                mRepeatContainer.setVisibility(View.GONE);
            }
        } else {
            mTimedContentView.setVisibility(View.GONE);
            mLocationContentView.setVisibility(View.VISIBLE);
            int transitionType = mReminder.getFieldTriggerLocationTransition();
            // The transition text and icon are both looked up from the same transition value.
            mTransitionTextView.setText(ReminderObject.TransitionType.getStringOf(transitionType));
            mTransitionImageView.setImageResource(ReminderObject.TransitionType.getImageResourceOf(transitionType));
            // Reads the trigger location when the map is tapped, not when the listener is created,
            // and opens navigation to it.
            mStaticMapView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LatLng location = mReminder.getFieldTriggerLocation();
                    MapUtils.startNavAppForLocation(v.getContext(), location);
                }
            });
            LatLng location = mReminder.getFieldTriggerLocation();
            // Load the address, and the static map
            AddressUtils.addressToTextViewLoader(mAddressView, location);
            // Runs on the thread pool executor, so this map loader can run in parallel with other
            // AsyncTasks instead of queuing behind them on the default serial executor.
            new AddressUtils.LatLngToImageUrlLoader(mStaticMapView, location).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            Date expirationDate = mReminder.getFieldExpirationDate();
            // Location reminders show the expiration as day of week, time and date, and hide that
            // row when no expiration is set.
            if (expirationDate != null) {
                mLocationExpirationTimeContentView.setVisibility(View.VISIBLE);
                mLocationExpirationDayOfWeek.setText(DateUtils.getDayOfWeekFromDate(expirationDate));
                mLocationExpirationTime.setText(DateUtils.getTimeFromDate(expirationDate));
                mLocationExpirationDate.setText(DateUtils.getDateStringFromDate(expirationDate));
            } else {
                mLocationExpirationTimeContentView.setVisibility(View.GONE);
            }
            Date startDate = mReminder.getFieldStartDate();
            // The start date follows the same rule: three text fields when it is set, and the row
            // hidden when it is null.
            if (startDate != null) {
                mStartTimeContentView.setVisibility(View.VISIBLE);
                mLocationStartDayOfWeek.setText(DateUtils.getDayOfWeekFromDate(startDate));
                mLocationStartTime.setText(DateUtils.getTimeFromDate(startDate));
                mLocationStartDate.setText(DateUtils.getDateStringFromDate(startDate));
            } else {
                mStartTimeContentView.setVisibility(View.GONE);
            }
        }

        String summary = mReminder.getFieldSummary();
        // TextUtils.isEmpty treats null and "" the same, so a missing summary hides the view.
        if (TextUtils.isEmpty(summary)) {
            mSummaryTextView.setVisibility(View.GONE);
        } else {
            mSummaryTextView.setVisibility(View.VISIBLE);
            mSummaryTextView.setText(summary);
        }
        // Set reminder message if available
        String message = mReminder.getFieldMessage();
        // The message section is shown only for a non-empty message; links of every Linkify type
        // are then made clickable in it.
        if (TextUtils.isEmpty(message)) {
            mMessageContentView.setVisibility(View.GONE);
        } else {
            mMessageContentView.setVisibility(View.VISIBLE);
            mMessageTextView.setVisibility(View.VISIBLE);
            mMessageTextView.setText(message);
            CustomLinkify.addLinks(mMessageTextView, Linkify.ALL, new CustomLinkify.CustomLinkifyCallbacks() {
                // Link clicks need no extra handling here, so this callback is left empty.
                @Override
                public void onLinkClicked() {
                }
            });
        }

        // Set the list of items if available
        List<String> items = mReminder.getFieldList();

        // An empty item list hides the list section. Otherwise the items must be an ArrayList for
        // the adapter cast below.
        if (!CollectionUtils.isEmpty(items)) {
            mListContentView.setVisibility(View.VISIBLE);
            mItemsAdapter = new ItemsListAdapter(context, (ArrayList<String>) items, false);

            mItemsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Expects each row's tag to be an SRCheckBox; a tap anywhere on the row
                    // toggles that check box.
                    SRCheckBox listItem = (SRCheckBox) view.getTag();
                    listItem.toggle();
                }
            });

            mItemsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                // Each long press alternates between doubling and halving the list's measured
                // height. For example, 300 px becomes 600, then 300 again. The flag belongs to
                // this listener, so every call to showReminderDetails starts expanded-next.
                boolean shouldExpand = true;

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    if (shouldExpand) {
                        shouldExpand = false;
                        ListView listView = mItemsListView;
                        int newHeight = listView.getHeight() * 2;
                        ViewGroup.LayoutParams params = listView.getLayoutParams();
                        params.height = newHeight;
                        listView.setLayoutParams(params);
                    } else {
                        shouldExpand = true;
                        ListView listView = mItemsListView;
                        int newHeight = listView.getHeight() / 2;
                        ViewGroup.LayoutParams params = listView.getLayoutParams();
                        params.height = newHeight;
                        listView.setLayoutParams(params);
                    }
                    // Returning true consumes the long press, so the item click listener does not
                    // also toggle the check box.
                    return true;
                }
            });

            // Prevent list scrolling from scrolling the main content
            mItemsListView.setOnTouchListener(mInterceptListener);

            mItemsListView.setAdapter(mItemsAdapter);
        } else {
            mListContentView.setVisibility(View.GONE);
        }

        List<ContactObject> contacts = mReminder.getFieldContacts();
        if (CollectionUtils.isEmpty(contacts)) {
            mContactsContentView.setVisibility(View.GONE);
            // With no contacts, the list's touch listener is cleared, so a shared interceptor set
            // by an earlier call does not stay on a hidden list.
            mContactsListView.setOnTouchListener(null);
        } else {
            mContactsContentView.setVisibility(View.VISIBLE);

            // Same double and halve toggle as the item list, with its own flag for the contacts
            // list.
            mContactsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                boolean shouldExpand = true;

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    if (shouldExpand) {
                        shouldExpand = false;
                        ListView listView = mContactsListView;
                        int newHeight = listView.getHeight() * 2;
                        ViewGroup.LayoutParams params = listView.getLayoutParams();
                        params.height = newHeight;
                        listView.setLayoutParams(params);
                    } else {
                        shouldExpand = true;
                        ListView listView = mContactsListView;
                        int newHeight = listView.getHeight() / 2;
                        ViewGroup.LayoutParams params = listView.getLayoutParams();
                        params.height = newHeight;
                        listView.setLayoutParams(params);
                    }
                    return true;
                }
            });

            mContactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A tap places a call to that contact, using the list's context.
                    ContactObject contact = (ContactObject) parent.getItemAtPosition(position);
                    contact.makeCall(parent.getContext());
                }
            });

            // Like the other lists, the contacts must be held in an ArrayList for this cast.
            mContactsListView.setAdapter(new ViewContactsListAdapter(context, (ArrayList<ContactObject>) contacts));

            // Set only when contacts exist, matching the clear in the empty branch.
            mContactsListView.setOnTouchListener(mInterceptListener);
        }
    }

    /**
     * Has no body, so the ad views keep the state initUiFunctionality left them in, with the
     * container hidden.
     */
    private void loadAdView(final Context context) {
    }

    /**
     * Implemented by the host. closeFragment is called by each close path in this fragment, with
     * the shown reminder and the fragment itself.
     */
    public interface FragmentCallbacks {
        /**
         * Close the current fragment.
         *
         * @param reminder The reminder this fragment represents.
         * @param fragment The fragment that wants to be closed.
         */
        void closeFragment(ReminderObject reminder, FragmentPendingReminder fragment);
    }
}
