/*
 * Tests TimeUtil's stored time of day, its twelve-hour window text and the in-window check against
 * the live clock. The at and window helpers, which ServiceDataTest also uses, place windows a
 * given number of minutes around the present under the "timer" keys pkg:start and pkg:end.
 */
package com.norrenor.appguard;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/** Job 16: schedule windows. The clock is the real one, so windows are set around now. */
@RunWith(RobolectricTestRunner.class)
public class TimeUtilTest {
    /** The stored form of the time of day deltaMinutes from now. */
    public static long at(int deltaMinutes) {
        Calendar now = Calendar.getInstance();
        // floorMod keeps the minute of day in 0..1439. At 23:50 a shift of +20 gives 1450 mod 1440
        // = 10, so 00:10; at 00:30 a shift of -60 gives 1410, so 23:30.
        int m = Math.floorMod(now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) + deltaMinutes, 1440);
        return TimeUtil.getTime(m / 60, m % 60);
    }

    public static void window(Context context, String pkg, int from, int to) {
        context.getSharedPreferences("timer", Context.MODE_PRIVATE).edit()
                .putLong(pkg + ":start", at(from)).putLong(pkg + ":end", at(to)).commit();
    }

    @Test
    public void windowTextIsTwelveHour() {
        assertEquals("12:05 AM~12:00 PM", TimeUtil.getTime(TimeUtil.getTime(0, 5), TimeUtil.getTime(12, 0)));
        assertEquals("03:30 PM~10:00 PM", TimeUtil.getTime(TimeUtil.getTime(15, 30), TimeUtil.getTime(22, 0)));
        // com.none has no stored window, so the text is expected to show the default 22:00 to
        // 07:00.
        assertEquals("10:00 PM~07:00 AM", TimeUtil.getAppTime(RuntimeEnvironment.getApplication(), "com.none"));
    }

    @Test
    public void windowBoundsAreInclusiveAndWrapPastMidnight() {
        Context context = RuntimeEnvironment.getApplication();
        // Each row is {from, to, expected}. {1, -1, 0} runs from a minute ahead, round midnight,
        // to a minute ago, so now is outside.
        int[][] cases = {
                {0, 60, 1}, {-60, 0, 1}, {1, 60, 0}, {-60, -1, 0},   // same day
                {0, -120, 1}, {120, 0, 1}, {1, -1, 0}, {-1, -2, 1}}; // past midnight
        for (int[] c : cases) {
            window(context, "com.app", c[0], c[1]);
            assertEquals(c[0] + "~" + c[1], c[2] == 1, TimeUtil.isRuleInTime(context, "com.app"));
        }
    }

    @Test
    public void nowDropsSecondsAndMilliseconds() {
        Calendar c = Calendar.getInstance();
        c.set(2026, Calendar.DECEMBER, 16, 7, 0, 0);
        c.set(Calendar.MILLISECOND, 400);
        assertEquals(TimeUtil.getTime(7, 0), TimeUtil.getNormalizedTime(c.getTimeInMillis()));
    }
}
