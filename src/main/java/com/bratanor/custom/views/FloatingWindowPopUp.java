/*
 * Runs a floating overlay window that lists triggered reminders: a draggable round head button
 * that, when tapped, opens a full-screen panel showing a horizontal strip of reminders and the
 * details of the selected one. Reminder ids come in through addReminder, are resolved
 * asynchronously, added to the strip adapter, and the window is added to the WindowManager on the
 * first one. mLastCorrectPosition is the shared index that the detail view, the snooze, done and
 * ignore actions, and the removal logic all work on. Dragging moves the window through
 * mWindowParams, and releasing it snaps it to the nearest side edge. Closing the last reminder
 * calls finish, which asks the owning service to stop. Each time a reminder is shown, a native ad
 * is loaded into the details panel.
 */
package com.bratanor.custom.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.AppCompatRatingBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.google.android.gms.maps.model.LatLng;
import com.bratanor.adapters.ItemsListAdapter;
import com.bratanor.adapters.PopUpRemindersRecyclerAdapter;
import com.bratanor.adapters.RecipientsListRecyclerAdapter;
import com.bratanor.adapters.ViewContactsListAdapter;
import com.bratanor.application.SRApplication;
import com.bratanor.base.BasePopUp;
import com.bratanor.custom.objects.ContactObject;
import com.bratanor.custom.objects.CustomLinkify;
import com.bratanor.custom.objects.FriendObject;
import com.bratanor.custom.objects.HomeWatcher;
import com.bratanor.custom.objects.TouchEventInterceptor;
import com.bratanor.interfaces.RecyclerRemindersCallbacks;
import com.bratanor.parse.objects.IgnoreListObject;
import com.bratanor.parse.objects.ReminderObject;
import com.bratanor.socialreminder.R;
import com.bratanor.utils.AddressUtils;
import com.bratanor.utils.CollectionUtils;
import com.bratanor.utils.DateUtils;
import com.bratanor.utils.LogUtils;
import com.bratanor.utils.MapUtils;
import com.bratanor.utils.NotificationUtils;
import com.bratanor.utils.NotifyUtils;
import com.bratanor.utils.PicassoUtils;
import com.bratanor.utils.SharedPrefsUtils;
import com.bratanor.utils.SoundUtils;
import com.bratanor.utils.Utils;
import com.rey.material.widget.FloatingActionButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as the touch listener of the head button, which handles drags and taps, and as the click
 * listener of the snooze, done and ignore buttons in the details panel.
 */
public class FloatingWindowPopUp implements View.OnTouchListener, View.OnClickListener {

	/**
	 * The three action button ids; showPopUp compares the anchor view's id with these to pick
	 * which popup to build.
	 */
	private static final int SNOOZE = R.id.rpn_snooze;
	private static final int ACCEPT = R.id.rpn_done;
	private static final int OTHER = R.id.rpn_ingnore;
	private static final String TAG = "FloatingWindow";
	/**
	 * Ad error code that onError logs under the load-ad flow tag; any other code is logged as a
	 * receive error with its message.
	 */
	private static final int ERROR_NO_ADS_TO_SHOW = 1001;
	/**
	 * Static but overwritten from resources by every constructor, so all instances use the
	 * placement id of the most recently constructed one.
	 */
	private static String mAdPlacementId;
	private static boolean isFirst = true;
	/**
	 * Static flag set by show and cleared by finish; handleNewReminder calls show only while it is
	 * false, so the window is added once per show/finish cycle.
	 */
	private static boolean isVisible = false;
	BasePopUp mAcceptFilterPopUp;
	BasePopUp mIgnoreFilterPopUp;
	ItemsListAdapter mItemsAdapter;
	private Button mSnooze;
	private Button mDone;
	private ImageView mIgnore;
	private final ViewGroup mHeaderCardView;
	ViewGroup mListContentView;
	ViewGroup mTimedContentView;
	ViewGroup mLocationContentView;
	ViewGroup mMessageContentView;
	private ViewGroup mRecipientContainer;
	ViewGroup mDetailsContentView;
	ViewGroup mContactsContentView;
	ViewGroup mSummaryFromToContainer;
	ViewGroup mActivationContentView;
	ViewGroup mRepeatContainer;
	ViewGroup mExpirationContainer;
	RecyclerView mListView;
	TextView mSummaryTextView;
	private TextView mSummarySenderTextView;
	TextView mMessageTextView;
	TextView mTransitionTextView;
	TextView mTimedTimeView;
	TextView mTimedDayOfWeekView;
	TextView mTimedDateView;
	TextView mAddressView;
	TextView mRepeatTextView;
	TextView mExpirationTextView;

	ImageView mTransitionImageView;
	ListView mItemsListView;
	ListView mContactsListView;
	/**
	 * The lists' heights from the layout. Each bind restores them, so a long press on a newly
	 * shown reminder starts from the normal height.
	 */
	int mItemsListHeight;
	int mContactsListHeight;
	PopUpRemindersRecyclerAdapter mListAdapter;
	ImageView mSenderImageView;
	ImageView mStaticMapView;
	ScrollView mScrollView;
	private RecyclerView mRecipientsListView;
	private ImageView mRecipientImageView;
	private TextView mRecipientTextView;
	private ViewGroup mRecipientsContainer;
	ViewGroup mLocationExpirationTimeContentView;
	ViewGroup mStartTimeContentView;
	TextView mLocationStartTime;
	TextView mLocationStartDate;
	TextView mLocationStartDayOfWeek;
	TextView mLocationExpirationTime;
	TextView mLocationExpirationDate;
	TextView mLocationExpirationDayOfWeek;

	private NativeAd nativeAd;
	// Native ad Views
	ViewGroup mAdContentView;
	TextView mAdSocialContext;
	TextView mAdCallToActionView;
	TextView mAdTitleView;
	private AppCompatRatingBar mAdRatingView;
	TextView mAdbodyView;
	ImageView mAdIconView;
	ImageView mAdCoverImageView;
	/**
	 * Filled in the constructor and again on configuration changes; onTouch reads it to pick the
	 * snap edge and clamp the vertical position.
	 */
	private final Point mDisplaySize = new Point();
	private Point mImageViewSize = new Point();
	/**
	 * Set on every release to the side edge the window snaps to.
	 */
	private boolean mIsOnLeft;
	private static final float HEIGHT = 0.7f;
	private static final float WIDTH = 0.9f;
	/**
	 * Pixel form of 30dp; a released window is kept at least this far above the bottom of the
	 * display.
	 */
	int BOTTOM_MARGIN;
	/**
	 * True from the start of openContentLayout until closeContentLayout runs on an attached
	 * window. While it is true, a release does not overwrite the saved position and a drag
	 * collapses the panel.
	 */
	private boolean mIsStateOpen = false;

	private final ViewGroup mHeaderView;
	private final FloatingActionButton mHeaderImageView;
	/**
	 * One static interceptor instance shared by the items list and the contacts list of every
	 * bind.
	 */
	private static final TouchEventInterceptor mInterceptListener = new TouchEventInterceptor();

	private final WindowManager mWindowManager;
	private final GestureDetectorCompat mGestureDetector;
	/**
	 * Raw screen coordinates of the finger at ACTION_DOWN; move events subtract them to get the
	 * drag offset.
	 */
	private final PointF mInitialDown = new PointF();
	/**
	 * Window x/y at ACTION_DOWN; the drag offset is added to this, not to the current position, so
	 * rounding does not build up over many move events.
	 */
	private final Point mInitialPosition = new Point();
	/**
	 * Last collapsed position, which toggleOpenState returns the window to after the panel closes.
	 */
	private final Point mLastKnownPosition = new Point();
	/**
	 * The one LayoutParams object for the window. Position, size and flags are changed on it in
	 * place and then pushed with updateViewLayout.
	 */
	private final WindowManager.LayoutParams mWindowParams;
	private final ViewGroup mContentLayout;
	private final LinearLayout mRootView;
	FloatingPopupLinearLayout mFloatingPopupLinearLayout;
	private static final float MAX_SCALE_FACTOR = 3.0f;
	private static final float MIN_SCALE_FACTOR = 0.75f;
	/**
	 * True while a snap animation runs; onTouch consumes and ignores every event during that time.
	 */
	private boolean mAnimating;
	private ValueAnimator mSnapAnimator;
	View mBackButton;
	private int mImageViewRadius;
	private ServiceCallback mServiceListener;
	HomeWatcher mHomeWatcher;

	private final Context mContext;
	private float mScaleFactor = 1.0f;
	/**
	 * Index into mListAdapter of the reminder whose details are shown. Every action reads the item
	 * at this index, so it must stay within 0..count-1.
	 */
	private int mLastCorrectPosition = 0;

	/**
	 * Builds the view tree and window params but does not add anything to the screen; show does
	 * that. The content and header card start hidden, so the window first appears as the head
	 * button alone.
	 */
	public FloatingWindowPopUp(Context context, ServiceCallback callback) {
		super();
		mContext = context;
		mAdPlacementId = context.getResources().getString(R.string.facebook_ads_placement_id);
		mServiceListener = callback;

		// Initialize and get the display size.
		mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		// Fills mDisplaySize with the current display width and height in pixels.
		mWindowManager.getDefaultDisplay().getSize(mDisplaySize);

		// Initialize the window layout params.
		mWindowParams = createWindowParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		mIsOnLeft = true;
		BOTTOM_MARGIN = Utils.convertDpToPixel(30);

		// Initialize the gesture detector.
		mGestureDetector = new GestureDetectorCompat(mContext, new GestureListener());

		// Inflate the view and set touch listener on the icon view.
		mRootView = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.popup_service, null);
		mContentLayout = (ViewGroup) mRootView.findViewById(R.id.popup_content_vg);
		mContentLayout.setVisibility(View.GONE);
		mHeaderCardView = (ViewGroup) mRootView.findViewById(R.id.popup_list_header);
		mHeaderCardView.setVisibility(View.GONE);
		mHeaderView = (ViewGroup) mRootView.findViewById(R.id.popup_header);

		mHeaderImageView = (FloatingActionButton) mRootView.findViewById(R.id.popup_image);
		// Only the head button gets this listener; drags and taps on it all go through onTouch.
		mHeaderImageView.setOnTouchListener(this);

		// measure(0, 0) passes UNSPECIFIED for both axes, so the measured size is the size the
		// button asks for even before it has been laid out; the radius read next becomes the
		// baseline for shrink and unshrink.
		mHeaderImageView.measure(0, 0);
		mImageViewRadius = mHeaderImageView.getRadius();
		mImageViewSize = new Point(mHeaderImageView.getMeasuredWidth(), mHeaderImageView.getMeasuredHeight());
		// This wrapper, not mRootView, is the view given to WindowManager, so every addView and
		// updateViewLayout call uses it.
		mFloatingPopupLinearLayout = new FloatingPopupLinearLayout(mContext, this);
		mFloatingPopupLinearLayout.addView(mRootView);

		// initUIViews must run first because initUiFunctionality sets listeners and adapters on
		// the fields it fills.
		initUIViews();
		initUiFunctionality();

		// Pressing or long-pressing Home collapses the panel; the watcher only reports these after
		// show calls startWatch.
		mHomeWatcher = new HomeWatcher(mContext);
		mHomeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {
			@Override
			public void onHomePressed() {
				closeContentLayout();
			}

			@Override
			public void onHomeLongPressed() {
				closeContentLayout();
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rpn_snooze:
		case R.id.rpn_ingnore:

			showPopUp(v);
			break;
		case R.id.rpn_done:
			closeCurrentReminder();
			break;

		default:
			break;
		}
	}

	/**
	 * Removes the current reminder's id from the stored activated list and refreshes the triggered
	 * notification. If it is the only reminder, the popup finishes; otherwise it is removed and
	 * the neighbour at the clamped index is shown. For example, with three items and position 2,
	 * removal leaves two items, 2 > 1 clamps to 1, and the new last item is bound. With position
	 * 0, the index stays 0 and the item that was second is shown.
	 */
	public void closeCurrentReminder() {
		// The adapter is created in the constructor, so this only returns when it is null.
		if (mListAdapter == null) {
			return;
		}
		SharedPrefsUtils.removeFromActivatedRemindersList(mListAdapter.getItem(this.mLastCorrectPosition).getObjectId());
		// The notification refresh runs on its own thread, so the caller, usually a click handler
		// on the main thread, does not wait for it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				NotificationUtils.updateReminderTriggeredNotification();
			}
		}).start();

		// With one item left, it is not removed from the adapter; finish hands control to the
		// service instead.
		if (mListAdapter.getItemCount() == 1) {
			finish();
		} else {
			mListAdapter.remove(mListAdapter.getItem(this.mLastCorrectPosition));

			if (this.mLastCorrectPosition > mListAdapter.getItemCount() - 1) {
				this.mLastCorrectPosition = mListAdapter.getItemCount() - 1;
			} else if (this.mLastCorrectPosition < 0) {
				this.mLastCorrectPosition = 0;
			}

			bindReminderByPosition(this.mLastCorrectPosition);
		}
	}

	/**
	 * Builds a new BasePopUp on each click. The snooze popup offers 10, 5 and 1 minutes, and each
	 * one snoozes the current reminder and then closes it. Location reminders also get a next-time
	 * option that reactivates the reminder. The other popup offers ignoring the sender.
	 */
	private void showPopUp(final View anchorView) {

		if (anchorView.getId() == SNOOZE) {
			final BasePopUp snoozeFilterPopUp = new BasePopUp(mContext, anchorView, R.layout.popup_snooze);
			View contentView = snoozeFilterPopUp.getContentView();
			View ps10Min = contentView.findViewById(R.id.ps_10_min);
			View ps5Min = contentView.findViewById(R.id.ps_5_min);
			View ps1Min = contentView.findViewById(R.id.ps_1_min);
			TextView tv = (TextView) contentView.findViewById(R.id.ps_next_time);
			View separator = contentView.findViewById(R.id.ps_next_time_seperator);
			ps10Min.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					snoozeFilterPopUp.dismiss();
					mListAdapter.getItem(mLastCorrectPosition).snooze(10);
					closeCurrentReminder();
				}
			});

			ps5Min.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					snoozeFilterPopUp.dismiss();
					mListAdapter.getItem(mLastCorrectPosition).snooze(5);
					closeCurrentReminder();
				}
			});

			ps1Min.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					snoozeFilterPopUp.dismiss();
					mListAdapter.getItem(mLastCorrectPosition).snooze(1);
					closeCurrentReminder();
				}
			});

			// Captured as a final reference so the activation callback below acts on this exact
			// reminder even if the selection has moved by the time it runs.
			final ReminderObject reminder = mListAdapter.getItem(mLastCorrectPosition);

			if (reminder.getFieldTrigger() == ReminderObject.Trigger.LOCATION.getValue()) {
				tv.setVisibility(View.VISIBLE);
				separator.setVisibility(View.VISIBLE);
				tv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						snoozeFilterPopUp.dismiss();
						reminder.activateReminderAsync(new ReminderObject.ActivationCallbacks() {

							@Override
							public void onReminderActivationDone(boolean succeded) {
								NotifyUtils.notifyUIOnReminderActivationChanged(reminder.getObjectId(),
										succeded);
								// Another reminder may be shown by now, so the activated one is
								// shown again first and then closed.
								for (int i = 0; i < mListAdapter.getItemCount(); i++) {
									// Compared by reference, so only the same object still held by
									// the adapter matches; if it was removed in the meantime,
									// nothing is bound or closed.
									if (mListAdapter.getItem(i) == reminder) {
										bindReminderByPosition(i);
										closeCurrentReminder();
										break;
									}
								}
							}
						}, true);

					}
				});
				// The label is the next-time string, the text " i ", the transition's name and the
				// location string, built in that order.
				StringBuilder sb = new StringBuilder(mContext.getString(R.string.next_time_location) + " i ");

				// Both inside and upon-enter transitions are labelled with the upon-enter name;
				// every other transition value gets the upon-exit name.
				if (reminder.getFieldTriggerLocationTransition() == ReminderObject.TransitionType.ACTION_INSIDE.getValue()
						|| reminder.getFieldTriggerLocationTransition() == ReminderObject.TransitionType.ACTION_UPON_ENTER.getValue()) {
					sb.append(ReminderObject.TransitionType.ACTION_UPON_ENTER.getName() + " ");
				} else {
					sb.append(ReminderObject.TransitionType.ACTION_UPON_EXIT.getName() + " ");
				}

				sb.append(mContext.getString(R.string.the_location));
				tv.setText(sb.toString());
			} else {
				// For time-triggered reminders the next-time row and its separator are hidden and
				// have no click handler.
				separator.setVisibility(View.GONE);
				tv.setVisibility(View.GONE);
				tv.setOnClickListener(null);
			}

			snoozeFilterPopUp.show();
		} else if (anchorView.getId() == ACCEPT) {
			mAcceptFilterPopUp = null;
		} else if (anchorView.getId() == OTHER) {
			// Ignoring the user adds the current reminder's sender id and name to the ignore list,
			// then closes that reminder like the done button does.
			final BasePopUp otherFilterPopUp = new BasePopUp(mContext, anchorView, R.layout.popup_other);

			otherFilterPopUp.getContentView().findViewById(R.id.po_ignore_user)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							otherFilterPopUp.dismiss();
							final ReminderObject r = mListAdapter.getItem(mLastCorrectPosition);
							IgnoreListObject.addToIgnoreList(r.getFieldSenderId(), r.getFieldSenderName());
							closeCurrentReminder();
						}
					});
			otherFilterPopUp.show();
		}
	}

	/**
	 * Pressed feedback: the radius drops to 95% of the measured one, truncated to int, so a radius
	 * of 28 becomes 26 (26.6 truncated).
	 */
	private void shrinkHeaderImage() {
		mHeaderImageView.setRadius((int) (mImageViewRadius * 0.95));
		mHeaderImageView.invalidate();
		mHeaderImageView.postInvalidate();
		mHeaderImageView.requestLayout();
	}

	/**
	 * Restores the radius captured in the constructor; onTouch calls it on every release or
	 * cancel.
	 */
	private void unShrinkHeaderImage() {
		mHeaderImageView.setRadius(mImageViewRadius);
		mHeaderImageView.invalidate();
		mHeaderImageView.postInvalidate();
		mHeaderImageView.requestLayout();
	}

	/**
	 * Looks up every view from the inflated root; the fields it sets are null until this runs.
	 */
	private void initUIViews() {
		mSnooze = (Button) mRootView.findViewById(R.id.rpn_snooze);
		mDone = (Button) mRootView.findViewById(R.id.rpn_done);
		mIgnore = (ImageView) mRootView.findViewById(R.id.rpn_ingnore);
		mListView = (RecyclerView) mRootView.findViewById(R.id.ps_listview);

		mSenderImageView = (ImageView) mRootView.findViewById(R.id.details_sender_image);
		mLocationContentView = (ViewGroup) mRootView.findViewById(R.id.locationf_content);
		mTimedContentView = (ViewGroup) mRootView.findViewById(R.id.timedf_content);
		mMessageContentView = (ViewGroup) mRootView.findViewById(R.id.messagef_content);
		mMessageTextView = (TextView) mRootView.findViewById(R.id.messagef_text);
		mSummaryTextView = (TextView) mRootView.findViewById(R.id.summaryf_text);
		mSummarySenderTextView = (TextView) mRootView.findViewById(R.id.summaryf_from);
		mItemsListView = (ListView) mRootView.findViewById(R.id.listf_items_list);
		mListContentView = (ViewGroup) mRootView.findViewById(R.id.listf_content);
		mContactsContentView = (ViewGroup) mRootView.findViewById(R.id.contactsf_content);
		mScrollView = (ScrollView) mRootView.findViewById(R.id.rr_scrollview);
		mContactsListView = (ListView) mRootView.findViewById(R.id.contactsf_list);
		// Records the list heights from the layout before any bind changes them, so each bind can
		// reset the height that long presses double or halve.
		mItemsListHeight = mItemsListView.getLayoutParams().height;
		mContactsListHeight = mContactsListView.getLayoutParams().height;
		mStaticMapView = (ImageView) mRootView.findViewById(R.id.locationf_static_map);
		mTimedTimeView = (TextView) mRootView.findViewById(R.id.timedf_time);
		mTimedDayOfWeekView = (TextView) mRootView.findViewById(R.id.timedf_dayofweek);
		mTimedDateView = (TextView) mRootView.findViewById(R.id.timedf_date);
		mActivationContentView = (ViewGroup) mRootView.findViewById(R.id.rfm_activation_container);
		mAddressView = (TextView) mRootView.findViewById(R.id.locationf_address);
		mDetailsContentView = (ViewGroup) mRootView.findViewById(R.id.rpn_content);
		mTransitionTextView = (TextView) mRootView.findViewById(R.id.locationf_transition_text);
		mTransitionImageView = (ImageView) mRootView.findViewById(R.id.locationf_transition_image);
		mSummaryFromToContainer = (ViewGroup) mRootView.findViewById(R.id.header_recipient_container);
		mRepeatContainer = (ViewGroup) mRootView.findViewById(R.id.timedf_repeat_container);
		mExpirationContainer = (ViewGroup) mRootView.findViewById(R.id.timedf_expiration_container);
		mRepeatTextView = (TextView) mRootView.findViewById(R.id.timedf_repeat_text);
		mExpirationTextView = (TextView) mRootView.findViewById(R.id.timedf_expiration_text);
		mLocationExpirationTimeContentView = (ViewGroup) mRootView.findViewById(R.id.locationf_expiration_container);
		mStartTimeContentView = (ViewGroup) mRootView.findViewById(R.id.locationf_start_date_container);
		mLocationStartDate = (TextView) mRootView.findViewById(R.id.locationf_start_date_date);
		mLocationStartTime = (TextView) mRootView.findViewById(R.id.locationf_start_date_time);
		mLocationStartDayOfWeek = (TextView) mRootView.findViewById(R.id.locationf_start_date_dayofweek);
		mLocationExpirationDate = (TextView) mRootView.findViewById(R.id.locationf_expiration_date_date);
		mLocationExpirationTime = (TextView) mRootView.findViewById(R.id.locationf_expiration_date_time);
		mLocationExpirationDayOfWeek = (TextView) mRootView.findViewById(R.id.locationf_expiration_dayofweek);

		// Native ad views
		mAdContentView = (ViewGroup) mRootView.findViewById(R.id.adf_content);
		mAdCallToActionView = (TextView) mRootView.findViewById(R.id.adf_call_to_action);
		mAdTitleView = (TextView) mRootView.findViewById(R.id.adf_title);
		mAdRatingView = (AppCompatRatingBar) mRootView.findViewById(R.id.adf_rating_bar);
		mAdbodyView = (TextView) mRootView.findViewById(R.id.adf_body);
		mAdSocialContext = (TextView) mRootView.findViewById(R.id.adf_social_context);
		mAdIconView = (ImageView) mRootView.findViewById(R.id.adf_icon);
		mAdCoverImageView = (ImageView) mRootView.findViewById(R.id.adf_cover_image);

		mRecipientsContainer = (ViewGroup) mRootView.findViewById(R.id.header_recipients_container);
		mRecipientContainer = (ViewGroup) mRootView.findViewById(R.id.header_recipient_container);
		mRecipientsListView = (RecyclerView) mRootView.findViewById(R.id.details_recipients_list);
		mRecipientTextView = (TextView) mRootView.findViewById(R.id.details_recipient_name);
		mRecipientImageView = (ImageView) mRootView.findViewById(R.id.details_recipient_image);
	}

	private void initUiFunctionality() {
		mSnooze.setOnClickListener(this);
		mDone.setOnClickListener(this);
		mIgnore.setOnClickListener(this);

		// Recipients scroll horizontally in a single row.
		mRecipientsListView.setLayoutManager(new LinearLayoutManager(SRApplication.getInstance(), LinearLayoutManager.HORIZONTAL, false));

		LinearLayoutManager layoutManager = new LinearLayoutManager(SRApplication.getInstance(), LinearLayoutManager.HORIZONTAL, false);
		mListView.setLayoutManager(layoutManager);

		// The adapter starts empty; reminders reach it only through addReminderToRemindersList.
		mListAdapter = new PopUpRemindersRecyclerAdapter(mContext, new ArrayList<ReminderObject>());
		mListAdapter.setRecyclerCallbacks(new RecyclerRemindersCallbacks() {

			@Override
			public void OnItemClickListener(ReminderObject reminderObject, int position, View view) {
				// Tapping a reminder in the strip makes it the current one and fills the details
				// panel with it.
				bindReminderByPosition(position);
			}

			@Override
			public void OnItemLongClickListener(ReminderObject reminderobject, int position) {

			}

			@Override
			public void OnEmptySelectionInActionMode() {

			}

		});
		mListView.setAdapter(mListAdapter);

		// The ad section stays hidden until an ad loads; onAdLoaded shows it and onError hides it
		// again.
		mAdContentView.setVisibility(View.GONE);
	}

	/**
	 * Implemented by the hosting service; finish calls it once all reminders are gone.
	 */
	public interface ServiceCallback {
		void requestToStopService();
	}

	/**
	 * The position must be a valid adapter index, because the item is read before anything else is
	 * shown.
	 */
	public void bindReminderByPosition(int position) {
		this.mLastCorrectPosition = position;
		showReminderDetails(mListAdapter.getItem(mLastCorrectPosition));
	}

	/**
	 * Marks the reminder as selected in the strip, then fills each section of the details panel
	 * and hides any section that has no data. Every call also starts a new ad request.
	 */
	protected void showReminderDetails(final ReminderObject reminder) {
		mListAdapter.setSelectedReminderId(reminder.getObjectId());

		// Reminders of the user's own get no ignore button.
		if (reminder.isFromMe()) {
			mIgnore.setVisibility(View.GONE);
		} else {
			mIgnore.setVisibility(View.VISIBLE);
		}

		if (mDetailsContentView.getVisibility() != View.VISIBLE) {
			mDetailsContentView.setVisibility(View.VISIBLE);
		}

		loadAdView();
		PicassoUtils.load(mContext, reminder.getFieldSenderImageUri(), mSenderImageView, null, R.drawable.no_fb_img, true);
		// This field refers to the same view as mRecipientContainer, so it is hidden here first
		// and the single-recipient branch below shows it again.
		mSummaryFromToContainer.setVisibility(View.GONE);

		String senderName = reminder.getFieldSenderName();
		mSummarySenderTextView.setText(senderName);

		List<FriendObject> recipients = reminder.getFieldRecipients();

		// One recipient shows a name and image, several show a horizontal list, and none hides the
		// recipients area. The cast below requires the recipients to be an ArrayList, or it throws
		// ClassCastException.
		if (recipients.size() == 1) {
			mRecipientsContainer.setVisibility(View.VISIBLE);
			mRecipientContainer.setVisibility(View.VISIBLE);
			mRecipientsListView.setVisibility(View.GONE);
			mRecipientTextView.setText(reminder.getFirstRecipientName());
			PicassoUtils.load(SRApplication.getInstance(), reminder.getFieldRecipientImageUri(), mRecipientImageView, null, R.drawable.no_fb_img,
					true);
		} else if (recipients.size() > 1) {
			mRecipientsContainer.setVisibility(View.VISIBLE);
			mRecipientContainer.setVisibility(View.GONE);
			mRecipientsListView.setVisibility(View.VISIBLE);
			mRecipientsListView.setAdapter(
					new RecipientsListRecyclerAdapter(SRApplication.getInstance(), (ArrayList<FriendObject>) recipients));
		} else {
			mRecipientsContainer.setVisibility(View.GONE);
		}
		// Any trigger other than TIMED is shown with the location layout.
		if (reminder.getFieldTrigger() == ReminderObject.Trigger.TIMED.getValue()) {

			mLocationContentView.setVisibility(View.GONE);
			mTimedContentView.setVisibility(View.VISIBLE);

			Date reminderTime = reminder.getFieldTriggerTime();

			mTimedTimeView.setText(DateUtils.getTimeFromDate(reminderTime));
			mTimedDateView.setText(DateUtils.getDateStringFromDate(reminderTime));
			mTimedDayOfWeekView.setText(DateUtils.getDayOfWeekFromDate(reminderTime));

			// If its repeated
			if (reminder.getFieldRepeat() != ReminderObject.Repeat.OFF.getValue()) {
				// The repeat text is the repeat name, a newline, and for weekly repeats the short
				// day names joined by commas with no spaces. For example, days Calendar.MONDAY (2)
				// and WEDNESDAY (4) give two names separated by a single comma, in the format
				// DateUtils returns.
				StringBuilder builder = new StringBuilder();

				// Load title
				builder.append(ReminderObject.Repeat.getValueOf(reminder.getFieldRepeat()).getName());
				builder.append("\n");

				boolean isFirstDay = true;
				// If its weekly
				if (reminder.getFieldRepeat() == ReminderObject.Repeat.WEEKLY.getValue()) {
					for (int dayOfWeek : reminder.getFieldRepeatWeekDays()) {

						// Starts from the current date; setting DAY_OF_WEEK moves it to that
						// weekday, and only the weekday's name is read from it.
						Calendar c = Calendar.getInstance();
						c.set(Calendar.DAY_OF_WEEK, dayOfWeek);

						if (!isFirstDay) {
							builder.append(",");
						} else {
							isFirstDay = false;
						}

						builder.append(DateUtils.getShortDayOfWeekFromDate(c.getTime()));
					}
				}

				mRepeatTextView.setText(builder);

				// If the repeat has expiration day
				Date expirationDate = reminder.getFieldExpirationDate();

				// The expiration row appears only when an expiration date exists; otherwise the
				// row is hidden.
				if (expirationDate != null && expirationDate != JSONObject.NULL) {
					final CharSequence expirationOfDateStr = DateUtils.getDateStringFromDate(expirationDate);
					mExpirationTextView.setText(expirationOfDateStr);
					mExpirationContainer.setVisibility(View.VISIBLE);
				} else {
					mExpirationContainer.setVisibility(View.GONE);
				}

				mRepeatContainer.setVisibility(View.VISIBLE);
			} else {
				mRepeatContainer.setVisibility(View.GONE);
			}

		} else {
			mTimedContentView.setVisibility(View.GONE);
			mLocationContentView.setVisibility(View.VISIBLE);

			int transitionType = reminder.getFieldTriggerLocationTransition();
			mTransitionTextView.setText(ReminderObject.TransitionType.getStringOf(transitionType));
			mTransitionImageView.setImageResource(ReminderObject.TransitionType.getImageResourceOf(transitionType));

			// Tapping the map tries to open a navigation app at the reminder location, and the
			// panel collapses only if an app was opened.
			mStaticMapView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					LatLng destLatLng = reminder.getFieldTriggerLocation();
					boolean appOpened = MapUtils.startNavAppForLocation(view.getContext(), destLatLng);

					if (appOpened) {
						closeContentLayout();
					}
				}
			});

			// Display the address and the static map of the reminder location
			LatLng location = reminder.getFieldTriggerLocation();
			// The address text and the static map image load asynchronously into their views. The
			// map loader runs on the thread pool executor, so it does not wait behind other
			// AsyncTasks.
			AddressUtils.addressToTextViewLoader(mAddressView, location);
			AddressUtils.LatLngToImageUrlLoader staticMapLoader = new AddressUtils.LatLngToImageUrlLoader(mStaticMapView, location);

			staticMapLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			Date expirationDate = reminder.getFieldExpirationDate();
			// The expiration row and the start date row are each shown only when their date is
			// set, with day of week, time and date filled from the same value.
			if (expirationDate != null) {
				mLocationExpirationTimeContentView.setVisibility(View.VISIBLE);
				mLocationExpirationDayOfWeek.setText(DateUtils.getDayOfWeekFromDate(expirationDate));
				mLocationExpirationTime.setText(DateUtils.getTimeFromDate(expirationDate));
				mLocationExpirationDate.setText(DateUtils.getDateStringFromDate(expirationDate));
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

		String summaryText = reminder.getFieldSummary();

		// An empty or null summary hides the summary view; otherwise a long press copies its text
		// to the clipboard.
		if (TextUtils.isEmpty(summaryText)) {
			mSummaryTextView.setVisibility(View.GONE);
		} else {
			mSummaryTextView.setVisibility(View.VISIBLE);
			mSummaryTextView.setText(summaryText);
			mSummaryTextView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View paramView) {
					CharSequence text = mSummaryTextView.getText();

					if (!TextUtils.isEmpty(text)) {
						Context context = mSummaryTextView.getContext();
						ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

						ClipData clip = ClipData.newPlainText("reminder title", text);

						clipboard.setPrimaryClip(clip);
						Toast.makeText(context, "Copied to clipboard", Toast.LENGTH_SHORT).show();
					}
					return true;
				}
			});
		}

		String messageText = reminder.getFieldMessage();

		if (TextUtils.isEmpty(messageText)) {
			mMessageContentView.setVisibility(View.GONE);
		} else {
			mMessageContentView.setVisibility(View.VISIBLE);
			mMessageTextView.setVisibility(View.VISIBLE);
			mMessageTextView.setText(messageText);
			// Links are detected in the message, and tapping one collapses the panel.
			CustomLinkify.addLinks(mMessageTextView, Linkify.ALL, new CustomLinkify.CustomLinkifyCallbacks() {
				@Override
				public void onLinkClicked() {
					closeContentLayout();
				}
			});
			// A long press copies the message body to the clipboard, but only when the text is not
			// empty.
			mMessageTextView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View paramView) {
					ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
					CharSequence text = mMessageTextView.getText();

					if (!TextUtils.isEmpty(text)) {
						ClipData clip = ClipData.newPlainText("message body", text);

						clipboard.setPrimaryClip(clip);
						Toast.makeText(mContext, "Copied to clipboard", Toast.LENGTH_SHORT).show();
					}

					return true;
				}
			});

		}

		List<String> items = reminder.getFieldList();

		if (CollectionUtils.isEmpty(items)) {
			mListContentView.setVisibility(View.GONE);
		} else {
			mListContentView.setVisibility(View.VISIBLE);

			// A new adapter is built for every bind. An item click toggles the SRCheckBox stored
			// as the row's tag, so the adapter must set that tag on each row.
			mItemsAdapter = new ItemsListAdapter(mContext, (ArrayList<String>) items, false);
			mItemsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					SRCheckBox cb = (SRCheckBox) view.getTag();
					cb.toggle();
				}
			});
			// Reset to the layout height so a list enlarged on the previous reminder starts normal
			// again.
			mItemsListView.getLayoutParams().height = mItemsListHeight;
			mItemsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				// A new listener is installed on every bind, so this doubling and halving state
				// starts over for each shown reminder, as the height does above.
				boolean shouldExpand = true;

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					if (shouldExpand) {
						shouldExpand = false;

						// Each long press doubles or halves the current on-screen height, not the
						// stored one: 200px grows to 400px, and the next long press shrinks it
						// back to 200px.
						int height = mItemsListView.getHeight() * 2;

						ViewGroup.LayoutParams layoutParams = mItemsListView.getLayoutParams();
						layoutParams.height = height;
						mItemsListView.setLayoutParams(layoutParams);
					} else {
						shouldExpand = true;
						int height = mItemsListView.getHeight() / 2;
						ViewGroup.LayoutParams layoutParams = mItemsListView.getLayoutParams();
						layoutParams.height = height;
						mItemsListView.setLayoutParams(layoutParams);
					}
					return true;
				}
			});

			// The list gets the shared interceptor as its touch listener.
			mItemsListView.setOnTouchListener(mInterceptListener);

			mItemsListView.setAdapter(mItemsAdapter);

		}

		List<ContactObject> contactObjects = reminder.getFieldContacts();

		if (CollectionUtils.isEmpty(contactObjects)) {
			mContactsContentView.setVisibility(View.GONE);
			// With no contacts, the interceptor is removed from the hidden list.
			mContactsListView.setOnTouchListener(null);
		} else {
			mContactsContentView.setVisibility(View.VISIBLE);

			// Same reset and double/halve behaviour as the items list, kept in its own listener
			// instance per bind.
			mContactsListView.getLayoutParams().height = mContactsListHeight;
			mContactsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				boolean shouldExpand = true;

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					if (shouldExpand) {
						shouldExpand = false;

						int height = mContactsListView.getHeight() * 2;

						ViewGroup.LayoutParams layoutParams = mContactsListView.getLayoutParams();
						layoutParams.height = height;
						mContactsListView.setLayoutParams(layoutParams);
					} else {
						shouldExpand = true;
						int height = mContactsListView.getHeight() / 2;
						ViewGroup.LayoutParams layoutParams = mContactsListView.getLayoutParams();
						layoutParams.height = height;
						mContactsListView.setLayoutParams(layoutParams);
					}
					return true;
				}
			});

			mContactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					// Collapses the panel before placing the call to the tapped contact.
					ContactObject contact = (ContactObject) adapterView.getItemAtPosition(position);

					closeContentLayout();
					contact.makeCall(mContext);
				}
			});

			// The cast requires the contacts to be an ArrayList.
			mContactsListView.setAdapter(new ViewContactsListAdapter(mContext, (ArrayList<ContactObject>) contactObjects));
			mContactsListView.setOnTouchListener(mInterceptListener);
		}
	}

	/**
	 * Each call releases the previous ad and starts a new request, so at most one ad is held at a
	 * time.
	 */
	private void loadAdView() {
		// The previous reminder's ad is released before it is replaced.
		if (nativeAd != null) {
			nativeAd.unregisterView();
			nativeAd.destroy();
		}
		// Instantiate a NativeAd object.
		nativeAd = new NativeAd(mContext, mAdPlacementId);

		nativeAd.setAdListener(new AdListener() {

			@Override
			public void onError(Ad ad, AdError error) {

				if (error.getErrorCode() != ERROR_NO_ADS_TO_SHOW) {
					LogUtils.e(TAG, "receiveAd", error.getErrorMessage());
				} else {
					LogUtils.e(TAG, LogUtils.TAG_FLOW_LOAD_AD_ERROR, error);
				}

				// Any load error hides the ad section, whatever the error code.
				mAdContentView.setVisibility(View.GONE);
			}

			@Override
			public void onAdLoaded(Ad ad) {
				// Ignore ads that are not the current one
				if (ad != nativeAd) {
					return;
				}

				mAdContentView.setVisibility(View.VISIBLE);
				bindAdToViews(nativeAd);
			}

			@Override
			public void onAdClicked(Ad ad) {
				// An ad click collapses the panel.
				closeContentLayout();
			}

			@Override
			public void onLoggingImpression(Ad ad) {
			}
		});

		// Request an ad
		nativeAd.loadAd();
	}

	/**
	 * Copies the ad's fields into the ad views; the rating, body and social context rows are
	 * hidden when the ad leaves them empty.
	 */
	private void bindAdToViews(NativeAd ad) {
		// Create native UI using the ad metadata.
		String adTitle = ad.getAdTitle();
		NativeAd.Image adCoverImage = ad.getAdCoverImage();
		NativeAd.Image adIcon = ad.getAdIcon();
		String adSocialContext = ad.getAdSocialContext();
		String adCallToAction = ad.getAdCallToAction();
		String adBody = ad.getAdBody();
		NativeAd.Rating adStarRating = ad.getAdStarRating();

		if (adStarRating != null) {
			mAdRatingView.setVisibility(View.VISIBLE);
			// The scale sets both the maximum and the star count, so a scale of 5 with a value of
			// 4.5 shows five stars with four and a half filled.
			mAdRatingView.setMax((int) adStarRating.getScale());
			mAdRatingView.setNumStars((int) adStarRating.getScale());
			mAdRatingView.setRating((float) adStarRating.getValue());
		} else {
			mAdRatingView.setVisibility(View.GONE);
		}

		mAdTitleView.setText(adTitle);
		mAdCallToActionView.setText(adCallToAction);

		// Download and display the ad icon.
		NativeAd.downloadAndDisplayImage(adIcon, mAdIconView);

		// Download and display the cover image.
		NativeAd.downloadAndDisplayImage(adCoverImage, mAdCoverImageView);

		if (!TextUtils.isEmpty(adBody)) {
			mAdbodyView.setVisibility(View.VISIBLE);
			mAdbodyView.setText(adBody);
		} else {
			mAdbodyView.setVisibility(View.GONE);
		}

		if (!TextUtils.isEmpty(adSocialContext)) {
			mAdSocialContext.setVisibility(View.VISIBLE);
			mAdSocialContext.setText(adSocialContext);
		} else {
			mAdSocialContext.setVisibility(View.GONE);
		}

		// Register the ad container so clicks on it are reported to the ad.
		nativeAd.registerViewForInteraction(mAdContentView);
	}

	/**
	 * Adds the window, collapses it to the head-only state and starts listening for Home. addView
	 * must run only once per show/finish cycle, which is why callers check isVisible first.
	 */
	public void show() {
		isVisible = true;
		mWindowManager.addView(mFloatingPopupLinearLayout, mWindowParams);
		closeContentLayout();
		mHomeWatcher.startWatch();
	}

	/**
	 * Only stores the position; it does not move the window.
	 */
	public void saveWindowPosition(int x, int y) {

		mLastKnownPosition.x = x;
		mLastKnownPosition.y = y;
	}

	/**
	 * Animates from the current window position to the stored collapsed position.
	 */
	public void restoreWindowPosition() {
		this.snapToPosition(mLastKnownPosition.x, mLastKnownPosition.y, null);
	}

	public View getRootView() {
		return mFloatingPopupLinearLayout;
	}

	/**
	 * Stops the Home watcher, clears the shared visible flag and asks the service to stop.
	 */
	public void finish() {
		mHomeWatcher.stopWatch();
		isVisible = false;
		mServiceListener.requestToStopService();
	}

	/**
	 * Builds the overlay params. TYPE_PHONE places the window above applications,
	 * FLAG_NOT_FOCUSABLE lets key input go to the window behind it, and TOP|LEFT gravity makes x
	 * and y offsets from the top-left corner of the display.
	 */
	private static WindowManager.LayoutParams createWindowParams(int w, int h) {
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.width = w;
		params.height = h;
		params.type = WindowManager.LayoutParams.TYPE_PHONE;
		params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		params.format = PixelFormat.TRANSLUCENT;
		params.gravity = Gravity.TOP | Gravity.LEFT;
		return params;
	}

	/**
	 * Called on every drag event and animation frame; it pushes the new x/y to the window manager.
	 */
	private void updateWindowPosition(int x, int y) {
		mWindowParams.x = x;
		mWindowParams.y = y;

		mWindowManager.updateViewLayout(mFloatingPopupLinearLayout, mWindowParams);
		mHeaderImageView.invalidate();
		mHeaderImageView.postInvalidate();
		mHeaderImageView.requestLayout();
	}

	/**
	 * Pushes a new window width and height to the window manager and logs them.
	 */
	private void updateWindowSize(int w, int h) {
		Log.i(TAG, "updateWindowSize(" + w + ", " + h + ")");

		mWindowParams.width = w;
		mWindowParams.height = h;
		mWindowManager.updateViewLayout(mFloatingPopupLinearLayout, mWindowParams);
	}

	/**
	 * Refreshes the stored display size after a configuration change.
	 *
	 * @param newConfig
	 *            The new configuration.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		// Get the new display size.
		mWindowManager.getDefaultDisplay().getSize(mDisplaySize);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (mAnimating) {
			return true;
		}

		mGestureDetector.onTouchEvent(event);

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Records where both the window and the finger started, so move events can work out
			// the drag offset.
			mInitialPosition.set(mWindowParams.x, mWindowParams.y);
			mInitialDown.set(event.getRawX(), event.getRawY());
			shrinkHeaderImage();
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// Get the display dimensions and view dimensions.
			int displayWidth = mDisplaySize.x;
			int displayHeight = mDisplaySize.y;
			int rootViewWidth = mRootView.getWidth();
			int rootViewHeight = mRootView.getHeight();

			// Determine the window's position on the screen.
			int windowX = mWindowParams.x;
			int windowY = mWindowParams.y;

			// Compute the desired x coordinate (snapped to the left/right side, depending on where it was released).
			int desiredX;
			// The window's centre decides the edge. With a 1080px display and a 150px-wide view,
			// x=400 puts the centre at 475 < 540, so it snaps left to 0; x=500 puts it at 575, so
			// it snaps right to 930.
			if (windowX + rootViewWidth / 2 < displayWidth / 2) {
				mIsOnLeft = true;
				desiredX = 0;
			} else {
				mIsOnLeft = false;
				desiredX = displayWidth - rootViewWidth;
			}

			// Compute the desired y coordinate (it should remain in bounds).
			int desiredY;
			// Keeps the view inside the display. With a 1920px display, a 150px-tall view and a
			// 90px margin, y=1750 gives 1990 > 1920, so y becomes 1680; a negative y becomes 0.
			if (windowY + rootViewHeight + BOTTOM_MARGIN > displayHeight) {
				desiredY = displayHeight - rootViewHeight - BOTTOM_MARGIN;
			} else if (windowY < 0) {
				desiredY = 0;
			} else {
				desiredY = windowY;
			}

			// Remember the window position.
			if (!mIsStateOpen) {
				saveWindowPosition(desiredX, desiredY);
			}
			unShrinkHeaderImage();
			// Move the window towards the end location.
			snapToPosition(windowX, desiredX, windowY, desiredY, null);

			break;

		case MotionEvent.ACTION_MOVE:
			// The offsets are measured from the down event, not from the previous move.
			int currentX = (int) (event.getRawX() - mInitialDown.x);
			int currentY = (int) (event.getRawY() - mInitialDown.y);

			// An open panel collapses once the finger has moved more than 5px right or down.
			if (mIsStateOpen && (currentX > 5 || currentY > 5)) {
				closeContentLayout();
			}

			// Move the window along with the touch.
			updateWindowPosition(mInitialPosition.x + currentX, mInitialPosition.y + currentY);

			break;
		}

		return true;
	}

	/**
	 * A single confirmed tap opens or closes the panel; the detector confirms it only after the
	 * double-tap timeout passes with no second tap.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			toggleOpenState();
			return true;
		}

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public boolean onDoubleTap(MotionEvent event) {
			// Two quick taps are consumed here and do nothing, so they never toggle the panel.
			return true;
		}
	}

	private void snapToX(final int fromX, final int toX) {
		Log.i(TAG, "snapToX(" + fromX + ", " + toX + ")");

		// This method is used by the "snap to left/right" animation to move the popup to the perfect position on the screen.

		mSnapAnimator = ValueAnimator.ofFloat(0f, 1f);
		mSnapAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				mRootView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
				mAnimating = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				mRootView.setLayerType(View.LAYER_TYPE_NONE, null);
				mAnimating = false;
			}
		});
		mSnapAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// Update the position.
				int x = fromX + (int) (animation.getAnimatedFraction() * (toX - fromX));
				updateWindowPosition(x, mWindowParams.y);
			}
		});
		mSnapAnimator.start();
	}

	/**
	 * Starts from the window's current position and moves both axes linearly with the animated
	 * fraction. For example, from (0,500) to (930,500) at fraction 0.5 gives x = 465. The optional
	 * listener is added after the internal one, so mAnimating is already false when its
	 * onAnimationEnd runs.
	 */
	private void snapToPosition(final int toX, final int toY, final AnimatorListenerAdapter onEndListener) {
		final int fromY = mWindowParams.y;
		final int fromX = mWindowParams.x;
		// Animates the popup from its current position to the given position.

		mSnapAnimator = ValueAnimator.ofFloat(0f, 1f);
		mSnapAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				// A hardware layer is used only while the window moves and is removed at the end.
				mRootView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
				mAnimating = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				mRootView.setLayerType(View.LAYER_TYPE_NONE, null);
				mAnimating = false;
			}
		});
		if (onEndListener != null) {
			mSnapAnimator.addListener(onEndListener);
		}
		mSnapAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// Update the position.
				int y = fromY + (int) (animation.getAnimatedFraction() * (toY - fromY));
				int x = fromX + (int) (animation.getAnimatedFraction() * (toX - fromX));
				updateWindowPosition(x, y);
			}
		});
		mSnapAnimator.start();
	}

	/**
	 * Same interpolation as above, but with explicit start coordinates instead of the window's
	 * current ones.
	 */
	private void snapToPosition(final int fromX, final int toX, final int fromY, final int toY, final AnimatorListenerAdapter onEndListener) {
		// Animates the popup between the given positions.

		mSnapAnimator = ValueAnimator.ofFloat(0f, 1f);
		mSnapAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				mRootView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
				mAnimating = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				mRootView.setLayerType(View.LAYER_TYPE_NONE, null);
				mAnimating = false;
			}
		});
		if (onEndListener != null) {
			mSnapAnimator.addListener(onEndListener);
		}
		mSnapAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {

				// Update the position.
				int y = fromY + (int) (animation.getAnimatedFraction() * (toY - fromY));
				int x = fromX + (int) (animation.getAnimatedFraction() * (toX - fromX));
				updateWindowPosition(x, y);
			}
		});
		mSnapAnimator.start();
	}

	/**
	 * When the window is already at (0,0), no animation runs and the listener's onAnimationEnd is
	 * called directly with null, so listeners must not use their animation argument.
	 */
	private void snapToTopLeft(final AnimatorListenerAdapter onEndListener) {

		int currentY = mWindowParams.y;
		int currentX = mWindowParams.x;

		int toY = 0;
		int toX = 0;

		if (currentY == toY && currentX == toX) {
			if (onEndListener != null) {
				onEndListener.onAnimationEnd(null);
			}
			return;
		}

		snapToPosition(toX, toY, onEndListener);
	}

	/* Button toggle states */

	public void toggleOpenState() {

		// Closing also animates back to the saved collapsed position; opening saves nothing, since
		// the release handler already did.
		if (mIsStateOpen) {
			closeContentLayout();
			restoreWindowPosition();
		} else {
			openContentLayout();
		}
	}

	/**
	 * The state flag is set before the animation, so drags during it count as open. Once the
	 * window reaches the top-left corner, it grows to fill the screen and drops FLAG_NOT_FOCUSABLE
	 * so the panel can take key input, and only then is the content made visible.
	 */
	public void openContentLayout() {
		mIsStateOpen = true;

		snapToTopLeft(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationEnd(Animator animation) {

				// Enlarge the window to occupy the full screen
				mWindowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
				mWindowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
				// Remove the flag what makes the window unfocusable
				mWindowParams.flags = 0;
				mWindowManager.updateViewLayout(mFloatingPopupLinearLayout, mWindowParams);

				// Display the content layout
				mHeaderCardView.setVisibility(View.VISIBLE);
				mContentLayout.setVisibility(View.VISIBLE);
			}
		});
	}

	@SuppressWarnings("deprecation")
	public void closeContentLayout() {
		// Only update the window layout while the view is attached
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (!mFloatingPopupLinearLayout.isAttachedToWindow()) {
				return;
			}
		} else if (mFloatingPopupLinearLayout.getWindowToken() == null) {
			return;
		}

		mIsStateOpen = false;

		// Hide the content and header view
		mContentLayout.setVisibility(View.GONE);
		mHeaderCardView.setVisibility(View.GONE);

		// Shrink the view again to it's original size
		mWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mWindowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;

		// Set the view not focussable again
		mWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

		mWindowManager.updateViewLayout(mFloatingPopupLinearLayout, mWindowParams);
	}

	/**
	 * Synchronized so concurrent calls do not check and add to the list at the same time. An empty
	 * id finishes only when exactly one reminder is held. An id already in the list is consumed
	 * again, and a UI notice is sent if the reminder is not activated. A new id is resolved
	 * asynchronously and then announced, added and shown.
	 */
	private synchronized void handleNewReminder(final String reminderId) {

		if (TextUtils.isEmpty(reminderId)) {
			if (mListAdapter.getItemCount() == 1) {
				finish();
			}
			return;
		}

		for (int i = 0; i < mListAdapter.getItemCount(); i++) {
			if (mListAdapter.getItem(i).getObjectId().equals(reminderId)) {
				// The list already holds this reminder, so it is not added again; only its
				// activation state is reported.
				ReminderObject.consumeReminder(reminderId, new ReminderObject.FindReminderCallback() {
					@Override
					public void done(ReminderObject object) {
						if (object != null && !object.isReminderActivated()) {
							NotifyUtils.notifyUIOnReminderActivationChanged(object.getObjectId(), false);
						}
					}
				});

				Log.d(TAG, "Popup screen - got intent for existing reminder, not seriouse.");

				return;
			}
		}

		// We have a new reminder to show
		ReminderObject.consumeReminder(reminderId, new ReminderObject.FindReminderCallback() {
			@Override
			public void done(ReminderObject reminder) {
				if (reminder != null) {

					// For a new reminder, its new-reminder notification is removed, the alarm
					// sound plays and the device vibrates if needed, before it is added to the
					// list.
					NotificationUtils.removeNewReminderNotification(reminder);

					if (!reminder.isReminderActivated()) {
						NotifyUtils.notifyUIOnReminderActivationChanged(reminder.getObjectId(), false);
					}

					SoundUtils.playAlarmSound();
					Utils.makeVibrationPatternIfNeeded();

					addReminderToRemindersList(reminder);

					// The window is added only if it is not already on screen; later reminders
					// just join the strip.
					if (!isVisible) {
						show();
					}

					// Update the "reminder triggered" notification in the background
					new AsyncTask<ReminderObject, Void, Void>() {
						@Override
						protected Void doInBackground(ReminderObject... params) {
							NotificationUtils.updateReminderTriggeredNotification();
							return null;
						}
					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reminder);

				} else {
					// Probably the reminder wasn't found
					LogUtils.d(TAG, null, "Popup Activity got null reminder !");
					// A reminder that could not be found finishes the popup only when exactly one
					// reminder is held.
					if (mListAdapter.getItemCount() == 1) {
						finish();
						return;
					}
				}
			}
		});
	}

	/**
	 * Only the first reminder added is shown in the details panel right away; later ones appear in
	 * the strip until they are tapped or become current after a removal.
	 */
	private void addReminderToRemindersList(final ReminderObject reminder) {
		mListAdapter.add(reminder);

		if (mListAdapter.getItemCount() == 1) {
			showReminderDetails(reminder);
		}
		mListAdapter.notifyDataSetChanged();
	}

	/**
	 * Public entry point for a triggered reminder id; it goes straight to handleNewReminder.
	 */
	public void addReminder(final String reminderId) {
		handleNewReminder(reminderId);

	}
}
