/*
 * Maps a java.util.Calendar day-of-week number to its Arabic day name through one switch, keeping
 * no state.
 */
package com.taldatec.wassalny_benha_driver.utils;

import java.util.Calendar;

public final class CalenderUtils {

    private CalenderUtils() {
    }

    /**
     * The Arabic name of a Calendar.DAY_OF_WEEK value, or "" for any other number.
     */
    public static String convertToDayOfWeek(int day) {
        // Calendar numbers the week from SUNDAY as 1 to SATURDAY as 7, so 0, 8 or a negative value
        // all reach the default branch.
        switch (day) {
            case Calendar.SUNDAY:
                return "الأحد";
            case Calendar.MONDAY:
                return "الإثنين";
            case Calendar.TUESDAY:
                return "الثلاثاء";
            case Calendar.WEDNESDAY:
                return "الأربعاء";
            case Calendar.THURSDAY:
                return "الخميس";
            case Calendar.FRIDAY:
                return "الجمعة";
            case Calendar.SATURDAY:
                return "السبت";
            default:
                return "";
        }
    }
}
