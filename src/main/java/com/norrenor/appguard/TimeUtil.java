/*
 * Keeps a daily time window for each package in the "timer" shared preferences under
 * "<package>:start" and "<package>:end", with 22:00 to 07:00 used when nothing is stored. Both the
 * stored bounds and the current time are reduced to one fixed calendar date, so comparing their
 * milliseconds compares only the hour and minute. isRuleInTime ties these together to test whether
 * the current time of day falls inside a package's window.
 */
package com.norrenor.appguard;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Calendar;
import java.util.Locale;

public class TimeUtil {
    public static String getAppTime(Context context, String packageName) {
        SharedPreferences appTimer = context.getSharedPreferences("timer",
                Context.MODE_PRIVATE);
        SharedPreferences accessList = context.getSharedPreferences("access.list", Context.MODE_PRIVATE);
        long start = appTimer.getLong(String.format("%s:start", packageName), getTime(22, 0));
        long end = appTimer.getLong(String.format("%s:end", packageName), getTime(7, 0));
        return getTime(start, end);
    }

    /**
     * Index 0 holds the start and index 1 the end, both as millis on the fixed date.
     */
    public static long[] getProfileSchedule(Context context, String packageName) {
        SharedPreferences appTimer = context.getSharedPreferences("timer", Context.MODE_PRIVATE);
        long[] schedule = new long[2];
        schedule[0] = appTimer.getLong(String.format("%s:start", packageName), getTime(22, 0));
        schedule[1] = appTimer.getLong(String.format("%s:end", packageName), getTime(7, 0));
        return schedule;
    }

    public static String getTime(long start, long end) {
        Calendar startCal = Calendar.getInstance();
        startCal.setTimeInMillis(start);
        Calendar endCal = Calendar.getInstance();
        endCal.setTimeInMillis(end);
        int startHour = startCal.get(Calendar.HOUR_OF_DAY);
        int endHour = endCal.get(Calendar.HOUR_OF_DAY);
        // Converts each hour to 12-hour form. Hour 0 shows as 12 AM, 12 as 12 PM and 13 as 1 PM,
        // so the defaults format as "10:00 PM~07:00 AM".
        return String.format(Locale.getDefault(),
                "%02d:%02d %s",
                (startHour == 12 || startHour == 0) ? 12 : startHour % 12,
                startCal.get(Calendar.MINUTE),
                startHour >= 12 ? "PM" : "AM")
                + "~" +
                String.format(Locale.getDefault(),
                        "%02d:%02d %s",
                        (endHour == 12 || endHour == 0) ? 12 : endHour % 12,
                        endCal.get(Calendar.MINUTE),
                        endHour >= 12 ? "PM" : "AM");
    }

    public static boolean isRuleInTime(Context context, String profile) {
        long t = getNormalizedTime(System.currentTimeMillis());
        long[] profileSchedule = getProfileSchedule(context, profile);
        boolean inTime = false;

        // A start later than the end means the window wraps past midnight
        if (profileSchedule[0] > profileSchedule[1]) {
            // With the default window of 22:00 to 07:00, 23:30 passes the first test and 06:00
            // passes the second, while 12:00 fails both.
            inTime = (t >= profileSchedule[0] || t <= profileSchedule[1]);
        } else {
            // Both bounds are inclusive, so a start equal to the end matches only that one minute.
            inTime = (t >= profileSchedule[0] && t <= profileSchedule[1]);
        }
        Log.d("AppGuard.TimeUtil", "isRuleInTime for " + profile + " return: " + inTime);
        return inTime;
    }

    public static long getNormalizedTime(long t) {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(t);
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int min = now.get(Calendar.MINUTE);
        // Setting DAY_OF_MONTH to 0 lets the lenient calendar roll back to the previous month.
        // getTime sets the same fields, so both end up on the same date and their values stay
        // comparable.
        now.set(Calendar.YEAR, 0);
        now.set(Calendar.MONTH, 0);
        now.set(Calendar.DAY_OF_MONTH, 0);
        now.set(Calendar.HOUR_OF_DAY, hour);
        now.set(Calendar.MINUTE, min);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        return now.getTimeInMillis();
    }

    /**
     * Builds the same fixed date as getNormalizedTime so that a default bound and the current time
     * can be compared directly.
     */
    public static long getTime(int hour, int minute) {
        Calendar t = Calendar.getInstance();
        t.set(Calendar.YEAR, 0);
        t.set(Calendar.MONTH, 0);
        t.set(Calendar.DAY_OF_MONTH, 0);
        t.set(Calendar.HOUR_OF_DAY, hour);
        t.set(Calendar.MINUTE, minute);
        t.set(Calendar.SECOND, 0);
        t.set(Calendar.MILLISECOND, 0);
        return t.getTimeInMillis();
    }
}
