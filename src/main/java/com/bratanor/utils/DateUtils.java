/*
 * Turns Date values into display strings and parses month/day text, building a SimpleDateFormat on
 * each call with the default locale and time zone. Three LruCaches keyed by Date keep the results
 * of the 24-hour time, full date and month-day formatters, so the same instant is formatted only
 * once. getFriendlyDate compares a date with the current calendar and hands it to one of those
 * formatters, so a nearer date gets a shorter label. Most methods return the literal text "null"
 * for a null date.
 */
package com.bratanor.utils;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.LruCache;

import com.bratanor.application.SRApplication;
import com.bratanor.socialreminder.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    private static final String TAG = "DateUtils";

    /**
     * Each cache holds up to 1024 entries, since LruCache counts each entry as one by default, and
     * evicts the least recently used. Date keys match by their millisecond value, so a cached
     * string keeps the time zone that was in effect when it was first formatted.
     */
    private static LruCache<Date, CharSequence> getTimeFromDate24Cache = new LruCache<>(1024);
    private static LruCache<Date, CharSequence> getDateStringFromDateCache = new LruCache<>(1024);
    private static LruCache<Date, CharSequence> getMonthDayStringFromDateCache = new LruCache<>(1024);


    @SuppressLint("SimpleDateFormat")
    public static CharSequence getCurrentDateString() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy");
        long time = System.currentTimeMillis();
        return dateFormat.format(time);
    }

    @SuppressLint("SimpleDateFormat")
    public static CharSequence getTimeFromDate(Date date) {
        // This is the four-letter string "null", not a null reference, so callers can always
        // display the result.
        if (date == null) return "null";
        SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm aa");
        return dateFormat.format(date);
    }

    @SuppressLint("SimpleDateFormat")
    public static CharSequence getTimeFromDate24(Date date) {
        if (date == null) return "null";
        CharSequence time = getTimeFromDate24Cache.get(date);
        // isEmpty treats a cache miss, which returns null, the same as an empty string, so both
        // lead to formatting and storing a new value.
        if (TextUtils.isEmpty(time)) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
            time = dateFormat.format(date);
            getTimeFromDate24Cache.put(date, time);
        }
        return time;
    }

    @SuppressLint("SimpleDateFormat")
    public static CharSequence getDayOfWeekFromDate(Date date) {
        // Unlike the other formatters, a null date here gives the localized unknown_str text, read
        // through the application singleton.
        if (date == null) return SRApplication.getInstance().getString(R.string.unknown_str);
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE");
        return dateFormat.format(date);
    }

    @SuppressLint("SimpleDateFormat")
    public static CharSequence getShortDayOfWeekFromDate(Date date) {
        if (date == null) return "null";
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE");
        return dateFormat.format(date);
    }

    @SuppressLint("SimpleDateFormat")
    public static CharSequence getDateStringFromDate(Date date) {
        if (date == null) return "null";
        CharSequence time = getDateStringFromDateCache.get(date);
        if (TextUtils.isEmpty(time)) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy");
            time = dateFormat.format(date);
            getDateStringFromDateCache.put(date, time);
        }
        return time;
    }

    @SuppressLint("SimpleDateFormat")
    public static Date getDateFromString(String dateStr) {
        if (TextUtils.isEmpty(dateStr)) return null;
        // The pattern has no year, so a parsed value gets the formatter's default epoch year at
        // local midnight. A ParseException is swallowed below and null is returned, the same
        // result as empty input.
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd");
        Date date = null;
        try {
            date = formatter.parse(dateStr);
        } catch (ParseException e) {
        }
        return date;
    }

    /**
     * Picks a label by distance from now. The same day gives "HH:mm". A later day of the current
     * month that falls in the same or the next week-of-month gives the weekday and time, for
     * example "Friday, 09:00". Any other day this year gives "MMM d", including earlier days of
     * this month. Other years give "MMM d, yyyy".
     */
    public static CharSequence getFriendlyDate(Date date) {
        Calendar cal = Calendar.getInstance();
        Calendar targetCal = Calendar.getInstance();
        targetCal.setTime(date);
        if (cal.get(Calendar.YEAR) == targetCal.get(Calendar.YEAR)) {
            if (cal.get(Calendar.MONTH) == targetCal.get(Calendar.MONTH)) {
                if (cal.get(Calendar.DAY_OF_MONTH) == targetCal.get(Calendar.DAY_OF_MONTH)) {
                    return getTimeFromDate24(date);
                } else if (cal.get(Calendar.DAY_OF_MONTH) < targetCal.get(Calendar.DAY_OF_MONTH)) {
                    // WEEK_OF_MONTH depends on the default locale's first day of the week, so the
                    // weekday-or-month-day boundary can move with the locale.
                    if (cal.get(Calendar.WEEK_OF_MONTH) == targetCal.get(Calendar.WEEK_OF_MONTH)) {
                        return getDayOfWeekFromDate(date) + ", " + getTimeFromDate24(date);
                    } else if ((targetCal.get(Calendar.WEEK_OF_MONTH) - cal.get(Calendar.WEEK_OF_MONTH)) == 1) {
                        return getDayOfWeekFromDate(date) + ", " + getTimeFromDate24(date);
                    }
                    return getMonthDayStringFromDate(date);
                }
                return getMonthDayStringFromDate(date);
            }
            return getMonthDayStringFromDate(date);
        }
        return getDateStringFromDate(date);
    }

    @SuppressLint("SimpleDateFormat")
    public static CharSequence getMonthDayStringFromDate(Date date) {
        if (date == null) return "null";
        CharSequence time = getMonthDayStringFromDateCache.get(date);
        if (TextUtils.isEmpty(time)) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d");
            time = dateFormat.format(date);
            getMonthDayStringFromDateCache.put(date, time);
        }
        return time;
    }
}
