/*
 * Collects when a pending reminder fires and how it repeats: trigger date, time of day, repeat
 * mode, repeat weekdays and an optional expiration date, each written to
 * ReminderObject.getPendingReminder() as soon as the user changes it. Three Calendar fields hold
 * the working values, and updateLastKnownDate, updateExpirationDate and updateTimeTextView redraw
 * the screen from them, with updateLastKnownDate also refreshing the other two. Views must be
 * looked up in initUiViews before initUiFunctionality wires the selectors, spinners and picker
 * dialogs to them. preUiInit merges the stored date and time into one trigger time.
 */
package com.bratanor.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.bratanor.base.BaseFlowFragment;
import com.bratanor.parse.objects.ReminderObject;
import com.bratanor.socialreminder.R;
import com.bratanor.utils.CalendarUtils;
import com.bratanor.utils.FormattedTextUtils;
import com.bratanor.utils.ListMultiSelector;
import com.bratanor.utils.ListSelector;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class FragmentSelectTime extends BaseFlowFragment {

    private final static String TAG = "FragmentSelectTime";

    private TextView mTimePickerButton;
    private TextView mDatePickerButton;
    private TextView mTimeErrorText;

    private Spinner mRepeatModeSpinner;
    private Spinner mRepeatUntilSpinner;
    private TextView mRepeatUntilDateText;

    private ViewGroup mWeekDaysContainer;

    /**
     * Both lists hold seven views ordered Sunday to Saturday, so a view's index plus one equals
     * its Calendar.DAY_OF_WEEK value (SUNDAY is 1); every index conversion in this class depends
     * on that order.
     */
    private ArrayList<View> mRepeatWeekDays = new ArrayList<>();
    private ArrayList<View> mDateWeekDays = new ArrayList<>();

    private ViewGroup mTimeContainer, mDateContainer;
    private ViewGroup mRepeatUntilContainer;

    private ArrayAdapter<String> repeatAdapter;

    /**
     * Positions in the expiration spinner; they must match the order of the expirationOptions
     * array built in initUiFunctionality.
     */
    private final int NEVER_EXPIRES_INDEX = 0;
    private final int EXPIRED_AT_INDEX = 1;


    private ListSelector mDateListSelector;
    private ListMultiSelector mRepeatListSelector;

    /**
     * Only the date part of mLastKnownDate and the hour, minute and second of mLastKnownTime are
     * copied into the trigger time; all three fields start at the moment the fragment object is
     * created.
     */
    private Calendar mLastKnownDate = Calendar.getInstance();
    private Calendar mLastKnownExpirationDate = Calendar.getInstance();
    private Calendar mLastKnownTime = Calendar.getInstance();


    @Override
    public void preUiInit() {

        // Combines the date part of mLastKnownDate with the time part of mLastKnownTime;
        // milliseconds are left at those of the current instant.
        Calendar calendar = Calendar.getInstance();
        calendar.set(mLastKnownDate.get(Calendar.YEAR), mLastKnownDate.get(Calendar.MONTH), mLastKnownDate.get(Calendar.DAY_OF_MONTH),
                mLastKnownTime.get(Calendar.HOUR_OF_DAY), mLastKnownTime.get(Calendar.MINUTE), mLastKnownTime.get(Calendar.SECOND));

        ReminderObject.getPendingReminder().setFieldTriggerTime(calendar);
    }

    @Override
    public void initUiViews(){
        mTimePickerButton = (TextView) thisView.findViewById(R.id.mf_select_time);
        mDatePickerButton = (TextView) thisView.findViewById(R.id.mf_select_date);
        mTimeErrorText = (TextView) thisView.findViewById(R.id.mf_select_time_error_view);

        mRepeatModeSpinner = (Spinner) thisView.findViewById(R.id.sdf_spinner_mode);
        mRepeatUntilSpinner = (Spinner) thisView.findViewById(R.id.sdf_spinner_until);

        mWeekDaysContainer = (ViewGroup) thisView.findViewById(R.id.sdf_weekdays_selector);
        mTimeContainer = (ViewGroup) thisView.findViewById(R.id.mf_select_time_container);
        mDateContainer = (ViewGroup) thisView.findViewById(R.id.mf_select_date_container);
        mRepeatUntilContainer = (ViewGroup) thisView.findViewById(R.id.sdf_expiration_layout);
        mRepeatUntilDateText = (TextView) thisView.findViewById(R.id.sdf_until_date);

        // Added Sunday first, following the ordering rule on the list fields.
        mRepeatWeekDays.add(thisView.findViewById(R.id.sdf_repeat_su));
        mRepeatWeekDays.add(thisView.findViewById(R.id.sdf_repeat_mo));
        mRepeatWeekDays.add(thisView.findViewById(R.id.sdf_repeat_tu));
        mRepeatWeekDays.add(thisView.findViewById(R.id.sdf_repeat_we));
        mRepeatWeekDays.add(thisView.findViewById(R.id.sdf_repeat_th));
        mRepeatWeekDays.add(thisView.findViewById(R.id.sdf_repeat_fr));
        mRepeatWeekDays.add(thisView.findViewById(R.id.sdf_repeat_sa));

        mDateWeekDays.add(thisView.findViewById(R.id.sdf_date_su));
        mDateWeekDays.add(thisView.findViewById(R.id.sdf_date_mo));
        mDateWeekDays.add(thisView.findViewById(R.id.sdf_date_tu));
        mDateWeekDays.add(thisView.findViewById(R.id.sdf_date_we));
        mDateWeekDays.add(thisView.findViewById(R.id.sdf_date_th));
        mDateWeekDays.add(thisView.findViewById(R.id.sdf_date_fr));
        mDateWeekDays.add(thisView.findViewById(R.id.sdf_date_sa));
    }

    @Override
    public void initUILooks() {}

    @Override
    public void initUiFunctionality(){

        // Tapping a weekday in the date row moves the trigger date to the next occurrence of that
        // weekday, counting today as an occurrence.
        mDateListSelector = new ListSelector(mDateWeekDays, new ListSelector.LayoutCallbacks(){
            @Override
            public void onLayoutSelected(View view) {
                // Starts from now, so the new date also carries the current time of day. Example:
                // on a Friday (DAY_OF_WEEK 6), tapping Tuesday (index 2, so 3) gives 7 - 6 + 3 = 4
                // days ahead; tapping Friday gives 0 and keeps today.
                Calendar calendar = Calendar.getInstance();

                //Getting the index of the selected week day
                int newWeekDay = mDateWeekDays.indexOf(view)+1;

                //Today's week day
                int baseWeekDay = calendar.get(Calendar.DAY_OF_WEEK);

                //Calculating how many days forward we need to go to reach the selected week day
                int offSet = (baseWeekDay > newWeekDay) ? 7 - baseWeekDay + newWeekDay : newWeekDay - baseWeekDay;

                //Moving the calendar forward
                calendar.add(Calendar.DAY_OF_YEAR, offSet);

                //Setting it as the new date
                mLastKnownDate = calendar;

                //Updating the screen to represent this new date
                updateLastKnownDate();
                mRepeatListSelector.setFixedIndex(mLastKnownDate.get(Calendar.DAY_OF_WEEK)-1);
            }
        });

        mRepeatListSelector = new ListMultiSelector(mRepeatWeekDays, new ListMultiSelector.LayoutCallbacks() {
            @Override
            public void onSelectionChanged(ArrayList<Integer> selectedIndices) {

                // With every day of the week ticked, a weekly repeat is stored as DAILY even
                // though the spinner still shows weekly. With fewer days it is stored as WEEKLY
                // again, also when the weekly branch below clears the days.
                if(selectedIndices.size() == 7 && mRepeatModeSpinner.getSelectedItemPosition() == ReminderObject.Repeat.WEEKLY.getValue())
                    ReminderObject.getPendingReminder().setFieldRepeat(ReminderObject.Repeat.DAILY);
                else if(mRepeatModeSpinner.getSelectedItemPosition() == ReminderObject.Repeat.WEEKLY.getValue())
                    ReminderObject.getPendingReminder().setFieldRepeat(ReminderObject.Repeat.WEEKLY);

                // Indices run from 0 for Sunday to 6 for Saturday, the same positions as in
                // mRepeatWeekDays.
                ReminderObject.getPendingReminder().setFieldRepeatWeekDays(selectedIndices);
            }
        });

        // Hands the repeat selector the trigger date's weekday as a 0-based index, Sunday being 0;
        // updateLastKnownDate passes it again whenever the date changes.
        mRepeatListSelector.setFixedIndex(mLastKnownDate.get(Calendar.DAY_OF_WEEK)-1);

        //Picking the date the reminder expires at
        mRepeatUntilDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // maxCalendar ends up on 31 December of the year one hundred years ahead, the
                // latest date the expiration picker opens on.
                Calendar maxCalendar = Calendar.getInstance();
                maxCalendar.add(Calendar.YEAR, 100);
                maxCalendar.set(Calendar.MONTH, Calendar.DECEMBER);
                maxCalendar.set(Calendar.DAY_OF_MONTH,maxCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));

                //Checking which is the minimum date the reminder can be set to expire
                Calendar minCalendar = (Calendar) mLastKnownDate.clone();
                // The spinner position equals the Repeat value, because repeatOptions is filled by
                // each value's index.
                int selection = mRepeatModeSpinner.getSelectedItemPosition();

                //Constraints for the end date to be on the min date
                if(selection == ReminderObject.Repeat.YEARLY.getValue()){
                    minCalendar.add(Calendar.YEAR, 1);
                    minCalendar.add(Calendar.DAY_OF_YEAR, 1);
                }else if(selection == ReminderObject.Repeat.MONTHLY.getValue()){
                    minCalendar.add(Calendar.MONTH, 1);
                    minCalendar.add(Calendar.DAY_OF_YEAR, 1);
                }else if(selection == ReminderObject.Repeat.WEEKLY.getValue()){
                    minCalendar.add(Calendar.DAY_OF_YEAR, 8);
                }else if(selection == ReminderObject.Repeat.DAILY.getValue()){
                    minCalendar.add(Calendar.DAY_OF_YEAR, 2);
                }

                // Only the picker's starting value is kept between the two bounds; onDateSet then
                // calls updateExpirationDate, which raises a too-early pick back to the minimum
                // when repeat is on and expires-at is chosen. Because minCalendar is a clone,
                // adopting it here and setting its fields later never moves mLastKnownDate.
                if(mLastKnownExpirationDate.before(minCalendar))
                    mLastKnownExpirationDate = minCalendar;
                else if(mLastKnownExpirationDate.after(maxCalendar))
                    mLastKnownExpirationDate = maxCalendar;


                //Creating the date picker
                DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog datePickerDialog, int newYear, int newMonth, int day) {

                        //Saving the selected date
                        mLastKnownExpirationDate.set(Calendar.YEAR, newYear);
                        // Only year, month and day change, so the expiration keeps whatever time
                        // of day the calendar already held.
                        mLastKnownExpirationDate.set(Calendar.MONTH, newMonth);
                        mLastKnownExpirationDate.set(Calendar.DAY_OF_MONTH, day);

                        updateExpirationDate();
                    }
                }, mLastKnownExpirationDate.get(Calendar.YEAR), mLastKnownExpirationDate.get(Calendar.MONTH),
                        mLastKnownExpirationDate.get(Calendar.DAY_OF_MONTH));

                datePickerDialog.show(getActivity().getFragmentManager(), "repeatdate");
            }
        });


        //Preparing the list of supported repeat options
        String[] repeatOptions = new String[ReminderObject.Repeat.YEARLY.getValue() + 1];

        //Filling the array with the readable values
        repeatOptions[ReminderObject.Repeat.OFF.getValue()] = ReminderObject.Repeat.getStringOf(ReminderObject.Repeat.OFF.getValue());
        // Each label goes at the index equal to its Repeat value so spinner positions and Repeat
        // values coincide; the array length of YEARLY.getValue() + 1 means YEARLY must have the
        // largest value.
        repeatOptions[ReminderObject.Repeat.DAILY.getValue()] = ReminderObject.Repeat.getStringOf(ReminderObject.Repeat.DAILY.getValue());
        repeatOptions[ReminderObject.Repeat.WEEKLY.getValue()]= ReminderObject.Repeat.getStringOf(ReminderObject.Repeat.WEEKLY.getValue());
        repeatOptions[ReminderObject.Repeat.MONTHLY.getValue()]= ReminderObject.Repeat.getStringOf(ReminderObject.Repeat.MONTHLY.getValue());
        repeatOptions[ReminderObject.Repeat.YEARLY.getValue()]= ReminderObject.Repeat.getStringOf(ReminderObject.Repeat.YEARLY.getValue());

        repeatAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_text_view, repeatOptions);
        mRepeatModeSpinner.setAdapter(repeatAdapter);

        // Draws the expiration text once before the repeat spinner listener is attached.
        updateExpirationDate();

        //Updating the repeat mode and the options shown for it
        mRepeatModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int selected, long id) {

                // Selecting weekly while all seven days are already picked stores DAILY, the same
                // rule as the repeat selector callback; any other choice stores the Repeat for
                // that position.
                if(ReminderObject.Repeat.WEEKLY.getValue() == selected && mRepeatListSelector.getSelectedListSize() == 7)
                    ReminderObject.getPendingReminder().setFieldRepeat(ReminderObject.Repeat.DAILY);
                else
                    ReminderObject.getPendingReminder().setFieldRepeat(ReminderObject.Repeat.getValueOf(selected));


                //If set to off we should hide the expired at feature
                if(selected == ReminderObject.Repeat.OFF.getValue()){
                    // OFF hides both the weekday row and the expiration block and disables their
                    // controls.
                    mRepeatUntilSpinner.setEnabled(false);
                    mRepeatUntilDateText.setEnabled(false);
                    mWeekDaysContainer.setVisibility(View.GONE);
                    mRepeatUntilContainer.setVisibility(View.GONE);

                }else if(selected == ReminderObject.Repeat.WEEKLY.getValue()){
                    mRepeatUntilSpinner.setEnabled(true);
                    mRepeatUntilDateText.setEnabled(true);
                    mWeekDaysContainer.setVisibility(View.VISIBLE);
                    mRepeatUntilContainer.setVisibility(View.VISIBLE);
                    mRepeatListSelector.clearAllSelected();

                }else{
                    // Daily, monthly and yearly keep the expiration block but hide the weekday
                    // row.
                    mRepeatUntilSpinner.setEnabled(true);
                    mRepeatUntilDateText.setEnabled(true);
                    mWeekDaysContainer.setVisibility(View.GONE);
                    mRepeatUntilContainer.setVisibility(View.VISIBLE);
                }

                // The minimum expiration depends on the mode, so it is recomputed after every mode
                // change.
                updateExpirationDate();
                updateTimeTextView();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });


        // Index 0 is never-expires and index 1 is expires-at, matching NEVER_EXPIRES_INDEX and
        // EXPIRED_AT_INDEX.
        String[] expirationOptions = {getResources().getString(R.string.text_never_expire), getResources().getString(R.string.text_expires_at)};

        ArrayAdapter<String> expirationAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_text_view, expirationOptions);
        mRepeatUntilSpinner.setAdapter(expirationAdapter);
        mRepeatUntilSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                // The date text is shown only for expires-at; positions other than the two
                // constants change nothing here.
                switch (position){
                    case NEVER_EXPIRES_INDEX:
                        mRepeatUntilDateText.setVisibility(View.GONE);
                        break;

                    case EXPIRED_AT_INDEX:
                        mRepeatUntilDateText.setVisibility(View.VISIBLE);
                        break;
                }

                // Never-expires clears the stored expiration, while expires-at raises it to the
                // minimum and stores it.
                updateExpirationDate();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });

        //Initializing the time picker button
        mTimeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The final true argument opens the picker in 24-hour mode, starting at the stored
                // hour and minute.
                TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePickerDialog timePickerDialog, int hourOfDay, int mins, int secs) {

                        // Rebuilt from now, so its seconds are those of the confirming moment
                        // rather than the picker's secs value; preUiInit later copies them into
                        // the trigger time.
                        mLastKnownTime = Calendar.getInstance();
                        mLastKnownTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        mLastKnownTime.set(Calendar.MINUTE, mins);

                        updateTimeTextView();

                        // Unlike the date, the time is written straight to the pending reminder
                        // here rather than through updateLastKnownDate.
                        ReminderObject.getPendingReminder().setFieldTriggerTimeHours(mLastKnownTime.get(Calendar.HOUR_OF_DAY), mLastKnownTime.get(Calendar.MINUTE));
                    }
                }, mLastKnownTime.get(Calendar.HOUR_OF_DAY), mLastKnownTime.get(Calendar.MINUTE), true);

                timePickerDialog.show(getActivity().getFragmentManager(), "timepicker");
            }
        });

        //Initializing the date picker button
        mDateContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog datePickerDialog, int newYear, int newMonth, int day) {
                        // The picked date may lie in the past; updateLastKnownDate then replaces
                        // it with today.
                        mLastKnownDate.set(Calendar.YEAR, newYear);
                        mLastKnownDate.set(Calendar.MONTH, newMonth);
                        mLastKnownDate.set(Calendar.DAY_OF_MONTH, day);

                        updateLastKnownDate();
                    }
                }, mLastKnownDate.get(Calendar.YEAR), mLastKnownDate.get(Calendar.MONTH),
                        mLastKnownDate.get(Calendar.DAY_OF_MONTH));

                datePickerDialog.show(getActivity().getFragmentManager(), "datepicker");

            }
        });

        // Runs once at the end so the date label, weekday row, expiration and stored trigger date
        // start out consistent.
        updateLastKnownDate();
    }

    /**
     * Redraws the date label and weekday highlight from mLastKnownDate, then refreshes the time
     * and expiration text and stores the date on the pending reminder; the stored date is never
     * earlier than today.
     */
    public void updateLastKnownDate(){

        Calendar currentDate = Calendar.getInstance();
        boolean isToday = CalendarUtils.isToday(mLastKnownDate);

        String formattedDateText = FormattedTextUtils.getFormattedDate(mLastKnownDate);

        StringBuilder dateText = new StringBuilder();
        // after() compares full instants, so a date later today counts as ahead, while one earlier
        // today falls to the else branch and is kept because isToday is true.
        if(mLastKnownDate.after(currentDate)){
            // Example: from 30 December (day 364 of a 365-day year) to 2 January of the next year
            // gives 2 - 364 + 1 * 365 = 3 days, so the label gets the this prefix.
            int daysBetween = mLastKnownDate.get(Calendar.DAY_OF_YEAR) - currentDate.get(Calendar.DAY_OF_YEAR);
            //Accounting for dates in the following years
            daysBetween += (mLastKnownDate.get(Calendar.YEAR) - currentDate.get(Calendar.YEAR)) * currentDate.getActualMaximum(Calendar.DAY_OF_YEAR);
            // More than six days ahead no weekday in the row matches, so the row is cleared with
            // -1 and the label shows only the formatted date.
            if(daysBetween > 6){
                mDateListSelector.setSelected(-1);
            }else{
                dateText.append(getString(R.string.this_str)).append(" ");

                //Selecting the week day of this date
                mDateListSelector.setSelectedByIndex(mLastKnownDate.get(Calendar.DAY_OF_WEEK)-1);
            }

        }else{

            // A past date is replaced by the current moment, so from here on mLastKnownDate is
            // today or later.
            if(!isToday)
                mLastKnownDate = currentDate;

            dateText.append(getString(R.string.today)).append(", ");

            //Selecting the week day of this date
            mDateListSelector.setSelectedByIndex(mLastKnownDate.get(Calendar.DAY_OF_WEEK) - 1);
        }
        dateText.append(formattedDateText);


        mDatePickerButton.setText(dateText);
        // Expiration is refreshed after mLastKnownDate has settled, so its minimum follows the new
        // date.
        updateTimeTextView();
        updateExpirationDate();
        mRepeatListSelector.setFixedIndex(mLastKnownDate.get(Calendar.DAY_OF_WEEK)-1);

        //Updating the pending reminder with the date it should be executed at
        ReminderObject.getPendingReminder().setFieldTriggerDate(mLastKnownDate.get(Calendar.YEAR),
                mLastKnownDate.get((Calendar.MONTH)), mLastKnownDate.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Keeps the expiration at or after the minimum for the current repeat mode and stores it, or
     * clears the stored expiration when repeat is off or set to never expire. With repeat off it
     * returns before touching the date text; with never-expires the text is still refreshed.
     */
    public void updateExpirationDate(){

        int selectedFeature = mRepeatModeSpinner.getSelectedItemPosition();
        if(selectedFeature == ReminderObject.Repeat.OFF.getValue()){
            ReminderObject.getPendingReminder().clearFieldExpirationDate();
            return;
        }else if(mRepeatUntilSpinner.getSelectedItemPosition() == NEVER_EXPIRES_INDEX) {
            ReminderObject.getPendingReminder().clearFieldExpirationDate();
        }else{

            // Each branch only raises a too-early expiration; a later one, even past the picker's
            // hundred-year bound, is kept.
            if(selectedFeature == ReminderObject.Repeat.DAILY.getValue()){

                Calendar minCalendar = (Calendar) mLastKnownDate.clone();
                minCalendar.add(Calendar.DAY_OF_YEAR, 2);

                if(mLastKnownExpirationDate.before(minCalendar)){
                    mLastKnownExpirationDate = minCalendar;
                }

            }else if(selectedFeature == ReminderObject.Repeat.WEEKLY.getValue()){

                Calendar minCalendar = (Calendar) mLastKnownDate.clone();
                minCalendar.add(Calendar.DAY_OF_YEAR, 8);

                if(mLastKnownExpirationDate.before(minCalendar)){
                    mLastKnownExpirationDate = minCalendar;
                }

            }else if(selectedFeature == ReminderObject.Repeat.MONTHLY.getValue()) {

                Calendar minCalendar = (Calendar) mLastKnownDate.clone();
                minCalendar.add(Calendar.MONTH, 1);
                minCalendar.add(Calendar.DAY_OF_YEAR, 1);

                if(mLastKnownExpirationDate.before(minCalendar)){
                    mLastKnownExpirationDate = minCalendar;
                }

            }else if(selectedFeature == ReminderObject.Repeat.YEARLY.getValue()) {
                Calendar minCalendar = (Calendar) mLastKnownDate.clone();
                minCalendar.add(Calendar.YEAR, 1);
                minCalendar.add(Calendar.DAY_OF_YEAR, 1);

                if(mLastKnownExpirationDate.before(minCalendar)) {
                    mLastKnownExpirationDate = minCalendar;
                }
            }

            // Stored as a Date from the calendar's milliseconds, so the time of day it holds goes
            // along.
            ReminderObject.getPendingReminder().setFieldExpirationDate(new Date(mLastKnownExpirationDate.getTimeInMillis()));
        }


        String text = FormattedTextUtils.getFormattedDayMonthYearDate(mLastKnownExpirationDate);
        String[] items = new String[]{ text };
        ArrayAdapter<String> expirationAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_text_view, items);
        // Redraws the date text even when never-expires hides it, so it is current when expires-at
        // is shown again.
        mRepeatUntilDateText.setText(text);
    }

    /**
     * Shows mLastKnownTime; called after every date, mode or time change.
     */
    public void updateTimeTextView(){
        String formattedTimeText = FormattedTextUtils.getFormattedTime(mLastKnownTime);

        mTimePickerButton.setText(formattedTimeText);
    }


    /**
     * The next button is enabled with no validation, both here and again in onResume.
     */
    @Override
    public void postUiInit() {
        enableNextButton(true);
    }

    @Override public void onResume() {
        super.onResume();

        enableNextButton(true);
    }

    /**
     * true moves the flow forward; the back button passes false to the same callback.
     */
    @Override
    protected void onNextButtonClicked(View v) {
        mActivityCallback.onMoveToNextFragment(true);
    }

    @Override protected void onBackButtonClicked(View v) {  mActivityCallback.onMoveToNextFragment(false); }
    @Override protected void onNewIntentReceived(Intent newIntent) {}
    @Override public void onVisibilityChanged(boolean isVisible) {}

    /**
     * Inflates fragment_select_timed_reminder through the base class's three-argument
     * onCreateView.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {return onCreateView(inflater, container, R.layout.fragment_select_timed_reminder);}
    @Override public void onKeyboardHidden() { }
    @Override public void onKeyboardShown() { }
}
