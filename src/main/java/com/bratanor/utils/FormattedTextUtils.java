/*
 * Formats a Calendar's instant into time and date strings with the locale from LocaleUtils,
 * building new formatters on each call. Only getTime() is used, so the Calendar's own time zone is
 * ignored and the device's default zone applies.
 */
package com.bratanor.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class FormattedTextUtils {

    public static String getFormattedTime(Calendar date) {
        SimpleDateFormat targetFormatter = new SimpleDateFormat("hh:mm aa", LocaleUtils.getCurrentLocale());
        return targetFormatter.format(date.getTime());
    }

    public static String getFormattedDate(Calendar date) {
        // The result has two lines: the full weekday name first, then the full month name, a
        // two-digit day and a four-digit year.
        SimpleDateFormat targetFormatter = new SimpleDateFormat("MMMM dd, yyyy", LocaleUtils.getCurrentLocale());
        SimpleDateFormat dayFormatter = new SimpleDateFormat("EEEE", LocaleUtils.getCurrentLocale());
        Date actualDate = date.getTime();
        String formattedDate = targetFormatter.format(actualDate);
        String formattedDay = dayFormatter.format(actualDate);
        return formattedDay + "\n" + formattedDate;
    }

    public static String getFormattedDayMonthYearDate(Calendar date) {
        // Gives a two-digit month, day and year separated by a slash with a space on each side.
        SimpleDateFormat targetFormatter = new SimpleDateFormat("MM / dd / yy", LocaleUtils.getCurrentLocale());
        return targetFormatter.format(date.getTime());
    }
}
