/*
 * Shows one reminder, loaded by the id in the launching intent's "objectId" extra, in a scrolling
 * detail screen, and lets the user delete it or switch its activation. onCreate looks up the
 * views, hides every optional section, then starts an async lookup. That lookup's callback stores
 * the reminder in mCurrentReminderObject and calls bindReminderToViews, which reveals only the
 * sections the reminder has data for and starts a native ad load. The stored reminder gates the
 * delete menu action. Broadcast intents reaching onNewIntentReceived redraw the activation card
 * through updateActivationViews when they name the reminder on screen, and the card's own click
 * handler redraws it the same way.
 */
package com.bratanor.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.AppCompatRatingBar;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.google.android.gms.maps.model.LatLng;
import com.bratanor.adapters.ItemsListAdapter;
import com.bratanor.adapters.RecipientsListRecyclerAdapter;
import com.bratanor.adapters.ViewContactsListAdapter;
import com.bratanor.base.BaseActivity;
import com.bratanor.custom.objects.ContactObject;
import com.bratanor.custom.objects.FriendObject;
import com.bratanor.custom.objects.TouchEventInterceptor;
import com.bratanor.custom.views.SRCheckBox;
import com.bratanor.parse.objects.ReminderObject;
import com.bratanor.socialreminder.R;
import com.bratanor.utils.AddressUtils;
import com.bratanor.utils.CollectionUtils;
import com.bratanor.utils.Constants.UICallbacksConstants;
import com.bratanor.utils.DateUtils;
import com.bratanor.utils.DialogUtils;
import com.bratanor.utils.LogUtils;
import com.bratanor.utils.MapUtils;
import com.bratanor.utils.NotifyUtils;
import com.bratanor.utils.PicassoUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class ActivityReminderDetails extends BaseActivity {

    private static final String TAG = "ActivityReminderDetails";

    /**
     * Ad SDK error code that is handled as an empty fill: it hides the ad section instead of being
     * logged.
     */
    private static final int ERROR_NO_ADS_TO_SHOW = 1001;
    // App bar
    private Toolbar mToolbar;

    // View fields
    ImageView mSenderImageView;
    TextView mRecipientTextView;
    TextView mTimedTimeView;
    TextView mTimedDayOfWeekView;
    TextView mTimedDateView;
    TextView mRepeatTextView;
    TextView mExpirationTextView;
    TextView mSummaryTextView;
    TextView mAddressView;
    TextView mTransitionTextView;
    TextView mMessageTextView;
    TextView mFragmentTitle;
    TextView mActivationTextView;
    ImageView mRecipientImageView;
    ImageView mActivationImageView;
    ListView mItemsListView;
    ListView mContactsListView;
    ImageView mStaticMapView;
    ImageView mTransitionImageView;
    ViewGroup mMessageContentView;
    ViewGroup mListContentView;
    ViewGroup mLocationContentView;
    ViewGroup mStartTimeContentView;
    ViewGroup mLocationExpirationTimeContentView;
    ViewGroup mTimedContentView;
    ViewGroup mContactsContentView;
    ViewGroup mDetailsContentView;
    ViewGroup mHeaderContentView;
    ViewGroup mActivationContentView;
    ViewGroup mExpirationContainer;
    ViewGroup mRecipientContainer;
    ViewGroup mRecipientsContainer;
    ViewGroup mRepeatContainer;
    ScrollView mScrollView;
    CardView mActivationView;
    RecyclerView mRecipientsListView;

    // Location expiration timer
    TextView mLocationExpirationDate;
    TextView mLocationExpirationTime;
    TextView mLocationExpirationDayOfWeek;

    // Location start time
    TextView mLocationStartDate;
    TextView mLocationStartTime;
    TextView mLocationStartDayOfWeek;

    // Members
    private ItemsListAdapter mItemsAdapter;
    private TextView mSummarySenderNameTextView;
    /**
     * Set only by the async load in initReminder and null until that callback runs, so menu
     * deletion and activation broadcasts check it before use.
     */
    ReminderObject mCurrentReminderObject;
    /**
     * Static, so the placement id read from resources in loadAdView stays with the class and is
     * reused by later instances of this screen.
     */
    private static String mAdPlacementId;
    ViewGroup mAdContentView;
    TextView mAdCallToActionView;
    TextView mAdTitleView;
    TextView mAdBodyView;
    TextView mAdSocialContext;
    ImageView mAdIconView;
    ImageView mAdCoverImageView;
    AppCompatRatingBar mAdRatingView;
    /**
     * The most recently requested ad. loadAdView reuses it once it has loaded, and the listener
     * ignores load results for any other ad instance.
     */
    private NativeAd nativeAd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById call below.
        setContentView(R.layout.activity_reminder_details);
        initAppBar();
        // Views are looked up before listeners are attached and before sections are hidden,
        // because both later steps dereference these fields.
        initUiViews();
        initUiFunctionality();
        // Every optional section starts hidden and bindReminderToViews reveals those the reminder
        // fills, so nothing empty shows while the reminder is still loading.
        resetReminderViews();
        // Runs last because its callback writes into the views prepared above; if the id extra is
        // empty the activity finishes here instead.
        initReminder();
    }

    /**
     * Installs the toolbar as the action bar with the up arrow but no title, since the sender name
     * is shown in mFragmentTitle once the reminder loads.
     */
    private void initAppBar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.reminder_details_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every branch returns true, so menu items not listed here are also reported as handled.
        switch (item.getItemId()) {
            // Up navigation takes the same path as the back key, including the reversed transition
            // on newer platforms.
            case android.R.id.home:
                finishActivity();
                break;
            case R.id.action_delete:
                // The menu can be tapped before the async load finishes; with no reminder loaded
                // yet, deletion is ignored.
                if (mCurrentReminderObject == null) {
                    return true;

                }

                // Captured so the nested dialog and deletion callbacks can reach this activity
                // after finish() has run below.
                final ActivityReminderDetails activityReminderDetails = ActivityReminderDetails.this;

                String msg = getString(R.string.delete_reminder_conf);
                DialogUtils.showConfirmationDialog(this, msg, new DialogUtils.ConfirmationDialogCallbacks() {
                    @Override
                    public void onPositiveClicked() {

                        // deleteReminders takes a list, so the single reminder is wrapped in one.
                        final ArrayList<ReminderObject> reminders = new ArrayList<>();
                        reminders.add(mCurrentReminderObject);

                        // Notify UI to delete reminder
                        NotifyUtils.notifyUIOnReminderDeleted(mCurrentReminderObject.getObjectId(), activityReminderDetails);

                        // Close current activity
                        finish();

                        // Start deletion of reminder
                        ReminderObject.deleteReminders(reminders, new ReminderObject.ActivationCallbacks() {
                            @Override
                            public void onReminderActivationDone(boolean isSucceed) {
                                // Only failures are reported, as a toast, because this screen was
                                // already finished before the deletion request started.
                                if (!isSucceed) {
                                    LogUtils.toast(activityReminderDetails.getString(R.string.deletion_failed));
                                }
                            }
                        });
                    }

                    // Cancelling leaves the reminder and the screen unchanged.
                    @Override
                    public void onNegativeClicked() {
                        // no op
                    }
                });


                break;
        }
        return true;

    }

    @Override
    public void onBackPressed() {
        finishActivity();
    }

    /**
     * Shared by back and up navigation so both close the screen the same way.
     */
    public void finishActivity() {

        // supportFinishAfterTransition runs the exit transition from Lollipop onward; older
        // platforms close at once with finish().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //This will call finish() on the activity after the transition.
            super.supportFinishAfterTransition();
        } else {
            finish();
        }
    }

    /**
     * Hides each section that bindReminderToViews may later reveal; the header, toolbar and scroll
     * view are left visible.
     */
    private void resetReminderViews() {

        mSummaryTextView.setVisibility(View.GONE);
        mDetailsContentView.setVisibility(View.GONE);
        mMessageContentView.setVisibility(View.GONE);
        mActivationContentView.setVisibility(View.GONE);
        mLocationContentView.setVisibility(View.GONE);
        mTimedContentView.setVisibility(View.GONE);
        mListContentView.setVisibility(View.GONE);
        mContactsContentView.setVisibility(View.GONE);
        mAdContentView.setVisibility(View.GONE);
    }

    private void initReminder() {

        // The id arrives as a string extra; TextUtils.isEmpty sends both null and empty ids to the
        // else branch.
        String reminderId = getIntent().getStringExtra("objectId");
        // Load reminder from db async
        if (!TextUtils.isEmpty(reminderId)) {

            // The callback can arrive after onCreate returns, and the views stay in their reset
            // state until it does.
            ReminderObject.getReminderById(reminderId, new ReminderObject.FindReminderCallback() {
                @Override
                public void done(ReminderObject reminderObject) {

                    mCurrentReminderObject = reminderObject;

                    // Present reminder on UI
                    bindReminderToViews(reminderObject);
                }
            });
        } else {
            LogUtils.e(TAG, "load reminder", "no reminder found");
            finish();
        }

    }

    private void initUiFunctionality() {

        // Recipients are laid out in one horizontally scrolling row when a reminder has more than
        // one.
        LinearLayoutManager layoutManager  = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mRecipientsListView.setLayoutManager(layoutManager);

        // Intercept touch events on the items list
        mItemsListView.setOnTouchListener(new TouchEventInterceptor());

        // Handle item click
        mItemsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Each row's tag must hold its SRCheckBox, so a tap anywhere on the row toggles
                // that box; a tag of another type fails the cast.
                SRCheckBox checkbox = (SRCheckBox) view.getTag();
                checkbox.toggle();
            }
        });

        // Toggle list height on long click
        mItemsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            // Per-listener flag: true means the next long press doubles the list height, false
            // means it halves it.
            boolean shouldExpand = true;

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (shouldExpand) {

                    // The flag flips before resizing so long presses alternate; for example a list
                    // 300 px tall becomes 600 px, and the next long press sets it back to 300 px.
                    shouldExpand = false;
                    // Double the height
                    int height = mItemsListView.getHeight() * 2;
                    ViewGroup.LayoutParams lp = mItemsListView.getLayoutParams();
                    lp.height = height;
                    mItemsListView.setLayoutParams(lp);

                } else {

                    shouldExpand = true;
                    // Set height back to original
                    int height = mItemsListView.getHeight() / 2;
                    ViewGroup.LayoutParams lp = mItemsListView.getLayoutParams();
                    lp.height = height;
                    mItemsListView.setLayoutParams(lp);
                }

                // Returning true marks the long press as consumed.
                return true;
            }
        });

        // Set click listener for list items to expand list view
        mContactsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            // Same doubling and halving scheme as the items list, with its own flag, so expanding
            // one list does not change the state of the other.
            boolean shouldExpand = true;

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (shouldExpand) {

                    shouldExpand = false;
                    // Double the height
                    int height = mContactsListView.getHeight() * 2;
                    ViewGroup.LayoutParams lp = mContactsListView.getLayoutParams();
                    lp.height = height;
                    mContactsListView.setLayoutParams(lp);

                } else {

                    shouldExpand = true;
                    // Set height back to original
                    int height = mContactsListView.getHeight() / 2;
                    ViewGroup.LayoutParams lp = mContactsListView.getLayoutParams();
                    lp.height = height;
                    mContactsListView.setLayoutParams(lp);
                }

                return true;
            }
        });
    }

    /**
     * Binds each view field to its layout id; the ad views at the end are filled later by
     * bindAdToViews.
     */
    private void initUiViews() {
        mFragmentTitle = (TextView) findViewById(R.id.ard_fragment_title);
        mSenderImageView = (ImageView) findViewById(R.id.details_sender_image);
        mHeaderContentView = (ViewGroup) findViewById(R.id.headerf_content);
        mDetailsContentView = (ViewGroup) findViewById(R.id.detailsf_content);
        mLocationContentView = (ViewGroup) findViewById(R.id.locationf_content);
        mMessageContentView = (ViewGroup) findViewById(R.id.messagef_content);
        mTimedContentView = (ViewGroup) findViewById(R.id.timedf_content);
        mMessageTextView = (TextView) findViewById(R.id.messagef_text);
        mRepeatTextView = (TextView) findViewById(R.id.timedf_repeat_text);
        mExpirationTextView = (TextView) findViewById(R.id.timedf_expiration_text);
        mSummaryTextView = (TextView) findViewById(R.id.summaryf_text);
        mSummarySenderNameTextView = (TextView) findViewById(R.id.summaryf_from);
        mRecipientTextView = (TextView) findViewById(R.id.details_recipient_name);
        mRecipientImageView = (ImageView) findViewById(R.id.details_recipient_image);
        mItemsListView = (ListView) findViewById(R.id.listf_items_list);
        mListContentView = (ViewGroup) findViewById(R.id.listf_content);
        mContactsContentView = (ViewGroup) findViewById(R.id.contactsf_content);
        mScrollView = (ScrollView) findViewById(R.id.rr_scrollview);
        mContactsListView = (ListView) findViewById(R.id.contactsf_list);
        mStaticMapView = (ImageView) findViewById(R.id.locationf_static_map);
        mTimedTimeView = (TextView) findViewById(R.id.timedf_time);
        mTimedDayOfWeekView = (TextView) findViewById(R.id.timedf_dayofweek);
        mTimedDateView = (TextView) findViewById(R.id.timedf_date);
        mActivationContentView = (ViewGroup) findViewById(R.id.rfm_activation_container);
        mStartTimeContentView = (ViewGroup) findViewById(R.id.locationf_start_date_container);
        mLocationExpirationTimeContentView = (ViewGroup) findViewById(R.id.locationf_expiration_container);
        mRecipientContainer = (ViewGroup) findViewById(R.id.header_recipient_container);
        mRecipientsContainer = (ViewGroup) findViewById(R.id.header_recipients_container);
        mRepeatContainer = (ViewGroup) findViewById(R.id.timedf_repeat_container);
        mExpirationContainer = (ViewGroup) findViewById(R.id.timedf_expiration_container);
        mActivationView = (CardView) findViewById(R.id.rfm_activation_view);
        mAddressView = (TextView) findViewById(R.id.locationf_address);
        mActivationTextView = (TextView) findViewById(R.id.rfm_activation_text);
        mActivationImageView = (ImageView) findViewById(R.id.rfm_activation_image);
        mRecipientsListView = (RecyclerView) findViewById(R.id.details_recipients_list);
        mTransitionTextView = (TextView) findViewById(R.id.locationf_transition_text);
        mTransitionImageView = (ImageView) findViewById(R.id.locationf_transition_image);
        mLocationStartDate = (TextView) findViewById(R.id.locationf_start_date_date);
        mLocationStartTime = (TextView) findViewById(R.id.locationf_start_date_time);
        mLocationStartDayOfWeek = (TextView) findViewById(R.id.locationf_start_date_dayofweek);
        mLocationExpirationDate = (TextView) findViewById(R.id.locationf_expiration_date_date);
        mLocationExpirationTime = (TextView) findViewById(R.id.locationf_expiration_date_time);
        mLocationExpirationDayOfWeek = (TextView) findViewById(R.id.locationf_expiration_dayofweek);
        mAdContentView = (ViewGroup) findViewById(R.id.adf_content);
        mAdCallToActionView = (TextView) findViewById(R.id.adf_call_to_action);
        mAdTitleView = (TextView) findViewById(R.id.adf_title);
        mAdBodyView = (TextView) findViewById(R.id.adf_body);
        mAdSocialContext = (TextView) findViewById(R.id.adf_social_context);
        mAdIconView = (ImageView) findViewById(R.id.adf_icon);
        mAdCoverImageView = (ImageView) findViewById(R.id.adf_cover_image);
        mAdRatingView = (AppCompatRatingBar) findViewById(R.id.adf_rating_bar);
    }

    @Override
    protected void onNewIntentReceived(Intent intent) {
        // A missing action extra reads as -1.
        switch (intent.getIntExtra("com.bratanor.action", -1)) {
            case UICallbacksConstants.ACTION_REMINDER_TRIGGER:

                // reminder activation done
                if (intent.hasExtra("objectId")) {

                    String reminderId = intent.getStringExtra("objectId");
                    // A missing activation flag is treated as not activated.
                    boolean isActivated = intent.getBooleanExtra("isActivatedInLocalDB", false);

                    // Only the reminder currently on screen is redrawn; broadcasts for other
                    // reminders, or ones arriving before the load has finished, change nothing.
                    if (mCurrentReminderObject != null && reminderId.equals(mCurrentReminderObject.getFieldId())) {
                        // Update the activation views
                        updateActivationViews(isActivated);
                    }
                }
                break;

            case UICallbacksConstants.ACTION_LOGIN_COMPLETED:

                intent.getBooleanExtra("com.bratanor.login.completed.data", false);
                break;

            case UICallbacksConstants.ACTION_CONNECTIVITY_CHANGED:

                intent.getBooleanExtra("com.bratanor.connectivity.changed.data", false);
                break;

            default:
                break;
        }
    }

    private void loadAdView() {

        // The placement id is read from resources once and then kept in the static field.
        if (mAdPlacementId == null) {

            mAdPlacementId = getResources().getString(R.string.facebook_ads_placement_id);
        }

        // Quick check if ad is already loaded
        if (nativeAd != null && nativeAd.isAdLoaded()) {
            // An ad that has already loaded is reused by showing its bound views again, and no new
            // request is made.
            mAdContentView.setVisibility(View.VISIBLE);
            return;
        }

        // Each request replaces nativeAd, so listeners of earlier requests see a different ad and
        // skip binding.
        nativeAd = new NativeAd(this, mAdPlacementId);
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {

                // The no-fill code hides the section; other errors are only logged, and the
                // section keeps its visibility, which is hidden after resetReminderViews unless an
                // earlier load showed it.
                if (adError.getErrorCode() == ERROR_NO_ADS_TO_SHOW) {

                    mAdContentView.setVisibility(View.GONE);

                } else {

                    LogUtils.e(TAG, LogUtils.TAG_FLOW_LOAD_AD_ERROR, adError);
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {

                mAdContentView.setVisibility(View.VISIBLE);

                // Only the ad held in nativeAd is bound; results for replaced requests stop here.
                if (ad != nativeAd) {
                    return;
                }

                // Render the Native Ad
                bindAdToViews(nativeAd);
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        // Loading is asynchronous, and the listener above receives the outcome.
        nativeAd.loadAd();
    }

    /**
     * Fills the ad views from one loaded ad; the rating, body and social text each hide their view
     * when absent so the card closes up around them.
     */
    private void bindAdToViews(NativeAd ad) {

        String title = ad.getAdTitle();
        NativeAd.Image adCoverImage = ad.getAdCoverImage();
        NativeAd.Image adIcon = ad.getAdIcon();
        String adSocialContext = ad.getAdSocialContext();
        String adCallToAction = ad.getAdCallToAction();
        String adBody = ad.getAdBody();
        NativeAd.Rating adStarRating = ad.getAdStarRating();
        // The rating's scale sets both the bar's maximum and its star count, and its value sets
        // the filled part.
        if (adStarRating != null) {
            mAdRatingView.setVisibility(View.VISIBLE);
            // The scale is truncated toward zero when cast, e.g. 4.6 becomes 4; the rating keeps
            // its fraction.
            mAdRatingView.setMax((int) adStarRating.getScale());
            mAdRatingView.setNumStars((int) adStarRating.getScale());
            mAdRatingView.setRating((float) adStarRating.getValue());
        } else {
            mAdRatingView.setVisibility(View.GONE);
        }

        mAdTitleView.setText(title);
        mAdCallToActionView.setText(adCallToAction);
        // The ad SDK fetches both images straight into their views.
        NativeAd.downloadAndDisplayImage(adIcon, mAdIconView);
        NativeAd.downloadAndDisplayImage(adCoverImage, mAdCoverImageView);

        if (!TextUtils.isEmpty(adBody)) {

            mAdBodyView.setVisibility(View.VISIBLE);
            mAdBodyView.setText(adBody);

        } else {

            mAdBodyView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(adSocialContext)) {

            mAdSocialContext.setVisibility(View.VISIBLE);
            mAdSocialContext.setText(adSocialContext);

        } else {

            mAdSocialContext.setVisibility(View.GONE);
        }

        // Registers the whole ad section, so a tap anywhere in it counts as an ad interaction;
        // nativeAd is the same object onAdLoaded passes in as the parameter.
        nativeAd.registerViewForInteraction(mAdContentView);

    }

    private void bindReminderToViews(final ReminderObject reminder) {

        // Set reminder title
        mFragmentTitle.setText(reminder.getFieldSenderName());

        // Show content view
        mDetailsContentView.setVisibility(View.VISIBLE);
        // The ad request starts only once a reminder has loaded, so the ad section never appears
        // on a screen still waiting for its reminder.
        loadAdView();

        // Present sender
        String senderImageUrl = reminder.getFieldSenderImageUri();
        // The sender image loads asynchronously, with the no_fb_img drawable as the placeholder.
        PicassoUtils.load(this, senderImageUrl, mSenderImageView, null, R.drawable.no_fb_img, true);

        // Get reminder recipients
        final List<FriendObject> recipients = reminder.getFieldRecipients();

        // Present reminder summary
        mSummaryTextView.setVisibility(View.VISIBLE);
        String summary = reminder.getFieldSummary();
        mSummaryTextView.setText(summary);

        // Set sender name
        String senderName = reminder.getFieldSenderName();
        mSummarySenderNameTextView.setText(senderName);

        // Present recipients
        if (recipients.size() == 1) {

            // Exactly one recipient: the single name and picture row is shown and the horizontal
            // list hidden.
            mRecipientsContainer.setVisibility(View.VISIBLE);
            mRecipientContainer.setVisibility(View.VISIBLE);
            mRecipientsListView.setVisibility(View.GONE);

            String recipientName = reminder.getFirstRecipientName();
            mRecipientTextView.setText(recipientName);

            // Load image async
            String recipientImageUri = reminder.getFieldRecipientImageUri();
            PicassoUtils.load(this, recipientImageUri, mRecipientImageView, null, R.drawable.no_fb_img, true);

        } else if (recipients.size() > 1) {

            // Two or more recipients use the horizontal list instead of the single row; the cast
            // needs getFieldRecipients to return an ArrayList.
            mRecipientsContainer.setVisibility(View.VISIBLE);
            mRecipientContainer.setVisibility(View.GONE);
            mRecipientsListView.setVisibility(View.VISIBLE);

            // Show list of recipients
            RecipientsListRecyclerAdapter recipientsAdapter =
                    new RecipientsListRecyclerAdapter(this, (ArrayList<FriendObject>) recipients);
            mRecipientsListView.setAdapter(recipientsAdapter);

        } else {

            // With no recipients the whole recipients header is hidden.
            mRecipientsContainer.setVisibility(View.GONE);
        }

        // Check if the current user is one of the recipients
        boolean isUserRecipient = recipients.contains(new FriendObject());

        // Check trigger type
        boolean isTimedReminder = (reminder.getFieldTrigger() == ReminderObject.Trigger.TIMED.getValue());

        // If the user is a recipient and the reminder has not expired
        if (isUserRecipient && !reminder.hasExpired()) {

            // Read once for the first draw; the click handler below re-reads the reminder's state
            // on each tap so repeated toggles stay in step.
            final boolean isReminderActivated = reminder.isReminderActivated();

            // Show activation indication
            mActivationContentView.setVisibility(View.VISIBLE);
            updateActivationViews(isReminderActivated);

            // Handle click event
            mActivationView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (reminder.isReminderActivated()) {

                        // A loading dialog covers the async call and is hidden on either outcome;
                        // the card changes only on success, so a failed call leaves it showing the
                        // old state.
                        showLoadingDialog(getString(R.string.deactivating_reminder));

                        reminder.deactivateReminder(new ReminderObject.ActivationCallbacks() {
                            @Override
                            public void onReminderActivationDone(boolean isSucceed) {

                                hideLoadingDialog();

                                if (isSucceed) {

                                    // Update views
                                    updateActivationViews(false);
                                    // Other screens are told the new state after this card has
                                    // been redrawn.
                                    NotifyUtils.notifyUIOnReminderActivationChanged(reminder.getFieldId(), false);
                                }
                            }
                        });

                    } else {
                        showLoadingDialog(getString(R.string.activating_reminder));

                        // Mirrors the deactivate branch with the opposite state.
                        reminder.activateReminderAsync(new ReminderObject.ActivationCallbacks() {
                            @Override
                            public void onReminderActivationDone(boolean isSucceed) {

                                hideLoadingDialog();

                                if (isSucceed) {

                                    // Update views
                                    updateActivationViews(true);
                                    NotifyUtils.notifyUIOnReminderActivationChanged(reminder.getFieldId(), true);
                                }
                            }
                        }, false);
                    }
                }
            });
        } else {

            // Activation not applicable, remove click listener & do not show activation
            mActivationView.setOnClickListener(null);
            mActivationContentView.setVisibility(View.GONE);
        }

        // Timed reminders show the time section and hide the location section; every other trigger
        // value takes the location branch.
        if (isTimedReminder) {

            // location
            mLocationContentView.setVisibility(View.GONE);
            // Time
            mTimedContentView.setVisibility(View.VISIBLE);

            // Show trigger timestamp
            Date triggerTime = reminder.getFieldTriggerTime();
            // Time, date and day of week all come from the same trigger timestamp.
            mTimedTimeView.setText(DateUtils.getTimeFromDate(triggerTime));
            mTimedDateView.setText(DateUtils.getDateStringFromDate(triggerTime));
            mTimedDayOfWeekView.setText(DateUtils.getDayOfWeekFromDate(triggerTime));

            int fieldRepeat = reminder.getFieldRepeat();
            // Check if reminder is repeating
            if (fieldRepeat != ReminderObject.Repeat.OFF.getValue()) {

                StringBuilder repeatStringBuilder = new StringBuilder();
                // Get repeat name
                String repeatValue = ReminderObject.Repeat.getValueOf(reminder.getFieldRepeat()).getName();
                repeatStringBuilder.append(repeatValue);

                // Is repeat weekly?
                if (reminder.getFieldRepeat() == ReminderObject.Repeat.WEEKLY.getValue()) {

                    // Display week days names
                    List<Integer> daysNums = reminder.getFieldRepeatWeekDays();
                    String seperator = "";

                    repeatStringBuilder.append("\n");

                    // Each stored number is used as a Calendar.DAY_OF_WEEK value in the current
                    // week, and only its short day name is kept. The separator is empty for the
                    // first day and a comma after that, so days 2 and 4 (Calendar.MONDAY and
                    // Calendar.WEDNESDAY) give the repeat name, a line break, then the two short
                    // names joined by a single comma with no space.
                    for (int i : daysNums) {

                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.DAY_OF_WEEK, i);

                        CharSequence day = DateUtils.getShortDayOfWeekFromDate(cal.getTime());
                        repeatStringBuilder.append(seperator).append(day);

                        if (seperator.isEmpty()) {
                            seperator = ",";
                        }
                    }
                }

                // Show text to user
                mRepeatTextView.setText(repeatStringBuilder);

                // Check if reminder is expirable
                Date expirationDate = reminder.getFieldExpirationDate();
                // An expiration date is shown as a date only, under the repeat text; without one
                // the expiration row is hidden.
                if (expirationDate != null && expirationDate != JSONObject.NULL) {

                    CharSequence expDateStr = DateUtils.getDateStringFromDate(expirationDate);
                    mExpirationTextView.setText(expDateStr);
                    mExpirationContainer.setVisibility(View.VISIBLE);

                } else {

                    // The reminder is NOT expirable
                    mExpirationContainer.setVisibility(View.GONE);
                }

                // Show repeat information
                mRepeatContainer.setVisibility(View.VISIBLE);

            } else {

                // The reminder isn't repeating
                mRepeatContainer.setVisibility(View.GONE);
            }

        } else {

            // time
            mTimedContentView.setVisibility(View.GONE);
            // location
            mLocationContentView.setVisibility(View.VISIBLE);

            // Show address async
            mAddressView.setText("Loading location name...");
            // The placeholder text stays until the address lookup writes the name of the trigger
            // location into this view.
            AddressUtils.addressToTextViewLoader(mAddressView, reminder.getFieldTriggerLocation());

            // Show transition
            int transition = reminder.getFieldTriggerLocationTransition();
            // The transition value selects both the label and the icon.
            mTransitionTextView.setText(ReminderObject.TransitionType.getStringOf(transition));
            mTransitionImageView.setImageResource(ReminderObject.TransitionType.getImageResourceOf(transition));

            // Handle map click
            mStaticMapView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The location is read again at click time and handed to a navigation app.
                    LatLng latLng = reminder.getFieldTriggerLocation();
                    MapUtils.startNavAppForLocation(v.getContext(), latLng);
                }
            });

            // Has to use post since in onCreate() the view does not have dimensions.
            // Should use imageView.post as well but it is enough to make sure that the location
            // view has dimensions.
            mLocationContentView.post(new Runnable() {
                @Override
                public void run() {
                    // Load map from Google static map service
                    String urlString = MapUtils.getGoogleMapThumbnailUrl(reminder.getFieldTriggerLocation(),
                            mStaticMapView.getWidth(), mStaticMapView.getHeight());

                    // Load map async by picasso
                    PicassoUtils.load(ActivityReminderDetails.this, urlString, mStaticMapView, null, android.R.color.transparent, true);
                }
            });

            // Unlike the timed branch, location reminders show expiration with its time and day of
            // week, plus a start date row; each row is hidden when its date is null.
            Date expiration = reminder.getFieldExpirationDate();
            if (expiration != null) {

                mLocationExpirationTimeContentView.setVisibility(View.VISIBLE);

                mLocationExpirationDayOfWeek.setText(DateUtils.getDayOfWeekFromDate(expiration));
                mLocationExpirationTime.setText(DateUtils.getTimeFromDate(expiration));
                mLocationExpirationDate.setText(DateUtils.getDateStringFromDate(expiration));

            } else {
                mLocationExpirationTimeContentView.setVisibility(View.GONE);
            }

            Date startDate = reminder.getFieldStartDate();
            if (startDate != null) {

                mStartTimeContentView.setVisibility(View.VISIBLE);

                mLocationStartDayOfWeek.setText(DateUtils.getDayOfWeekFromDate(startDate));
                mLocationStartTime.setText(DateUtils.getTimeFromDate(startDate));
                mLocationStartDate.setText(DateUtils.getDateStringFromDate(startDate));

            } else {
                mStartTimeContentView.setVisibility(View.GONE);
            }

        }

        // Show message if reminder has
        String message = reminder.getFieldMessage();

        // TextUtils.isEmpty treats null and empty text alike, and both hide the message section.
        if (TextUtils.isEmpty(message)) {

            mMessageContentView.setVisibility(View.GONE);

        } else {

            mMessageContentView.setVisibility(View.VISIBLE);
            mMessageTextView.setText(message);
            // Linkify.ALL turns web addresses, email addresses, phone numbers and map addresses in
            // the message into tappable links.
            Linkify.addLinks(mMessageTextView, Linkify.ALL);
        }

        // Show list if reminder has
        List<String> itemsList = reminder.getFieldList();

        // A null or empty list hides the section; otherwise the items are shown in read-only rows
        // whose check boxes the row click toggles.
        if (CollectionUtils.isEmpty(itemsList)) {

            mListContentView.setVisibility(View.GONE);

        } else {

            mListContentView.setVisibility(View.VISIBLE);
            // List adapter not in editing mode
            mItemsAdapter = new ItemsListAdapter(this, (ArrayList<String>) itemsList, false);
            mItemsListView.setAdapter(mItemsAdapter);
        }

        // Show contact if reminder has
        List<ContactObject> contactsList = reminder.getFieldContacts();

        if (CollectionUtils.isEmpty(contactsList)) {

            mContactsContentView.setVisibility(View.GONE);
            mContactsListView.setOnTouchListener(null);

        } else {

            mContactsContentView.setVisibility(View.VISIBLE);
            // The cast needs getFieldContacts to return an ArrayList.
            mContactsListView.setAdapter(new ViewContactsListAdapter(this, (ArrayList<ContactObject>) contactsList));
            mContactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Tapping a contact starts a call through that contact object.
                    final ContactObject contact = (ContactObject) parent.getItemAtPosition(position);
                    contact.makeCall(ActivityReminderDetails.this);
                }
            });
        }
    }

    /**
     * The colors, icon and label describe the action a tap performs. An activated reminder gets
     * the dark purple card, the disable icon and the deactivate text, and an inactive one gets the
     * primary theme color, the checked icon and the activate text. The first bind, the card's
     * click callbacks and activation broadcasts all redraw the card here.
     */
    private void updateActivationViews(boolean isReminderActivated) {

        // Update activation indication
        mActivationView.setCardBackgroundColor((isReminderActivated ? getResources().getColor(R.color.dark_purple) : getResources().getColor(R.color.theme_primary)));
        mActivationImageView.setImageResource((isReminderActivated ? R.drawable.ic_icon_disable_white : R.drawable.ic_icon_checked));
        mActivationTextView.setText(getString((isReminderActivated ? R.string.deactivate : R.string.activate)));
    }
}
