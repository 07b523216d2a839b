/*
 * Compares calendars with the current time: whether one falls on the same calendar day, or
 * strictly in the past.
 */
package com.bratanor.utils;

import java.util.Calendar;
import java.util.Date;

public class CalendarUtils {

    public static boolean isToday(Calendar calendar){
        Calendar now = Calendar.getInstance();

        return now.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
            && now.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isBeforeNow(Calendar calendar){
         // Calendar.compareTo returns 1 only when now is later, so an equal instant counts as not
         // before.
         return Calendar.getInstance().compareTo(calendar)==1;
    }
        public static boolean isBeforeNow(Date date){
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
         return Calendar.getInstance().compareTo(cal)==1;
    }
}
