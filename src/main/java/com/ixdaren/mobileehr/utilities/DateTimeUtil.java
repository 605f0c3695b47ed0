package com.ixdaren.mobileehr.utilities;

import android.text.format.DateUtils;

import com.ixdaren.mobileehr.app.App;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Calendar arithmetic in the device's time zone, and the text forms of dates. The short forms use
 * the device's own date and time formats (android.text.format.DateFormat), the same ones that
 * QuestionHelper parses typed dates with, so a date written by toShortDateString reads back to
 * the same day.
 */
public class DateTimeUtil {

    private static Date add(Date date, int field, int amount) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    public static Date addMilliseconds(Date date, int milliseconds) {
        return add(date, Calendar.MILLISECOND, milliseconds);
    }

    public static Date addMinutes(Date date, int minutes) {
        return add(date, Calendar.MINUTE, minutes);
    }

    public static Date addHours(Date date, int hours) {
        return add(date, Calendar.HOUR_OF_DAY, hours);
    }

    public static Date addDays(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addWeeks(Date date, int weeks) {
        return add(date, Calendar.WEEK_OF_YEAR, weeks);
    }

    public static Date addMonths(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    public static Date addYears(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    /**
     * Milliseconds from one date to the other: positive when to is later than from.
     */
    public static long timeDifference(Date from, Date to) {
        return to.getTime() - from.getTime();
    }

    /**
     * Local midnight at the start of the date's day.
     */
    public static Date startOfDay(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Local midnight at the start of yesterday.
     */
    public static Date startOfPreviousDay() {
        return startOfDay(addDays(new Date(), -1));
    }

    /**
     * The date's local time of day on one fixed day (1 January 2000), so that times of day on
     * different dates compare with compareTo. Null gives null.
     */
    public static Date convertToAbsoluteTime(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(2000, Calendar.JANUARY, 1);
        return calendar.getTime();
    }

    /**
     * Shifts the instant so that its wall-clock reading in fromTimeZone equals the original
     * instant's reading in toTimeZone: 15:00 in a Los Angeles fromTimeZone, with a New York
     * toTimeZone, becomes 18:00 Los Angeles time.
     */
    public static Date convertDateFromTimeZoneToTimeZone(Date date, TimeZone fromTimeZone, TimeZone toTimeZone) {
        if (date == null) {
            return null;
        }
        long time = date.getTime();
        return new Date(time + toTimeZone.getOffset(time) - fromTimeZone.getOffset(time));
    }

    /**
     * TimeZone.getTimeZone turns an unknown ID into GMT; this tells that case apart.
     */
    public static boolean isInvalidTimeZoneID(String timeZoneID) {
        return timeZoneID == null || !Arrays.asList(TimeZone.getAvailableIDs()).contains(timeZoneID);
    }

    /**
     * .NET ticks: 100-nanosecond intervals since 1 January 0001 UTC, the unit of the server's
     * newGetTime.
     */
    public static long toTicks(Date date) {
        return date.getTime() * 10000L + App.TICKS_AT_EPOCH;
    }

    /**
     * The device's short date format (e.g. "1/2/24" in the US); "" for null.
     */
    public static String toShortDateString(Date date) {
        if (date == null) {
            return "";
        }
        return android.text.format.DateFormat.getDateFormat(App.AppContext).format(date);
    }

    /**
     * The device's time format (e.g. "9:00 AM", or "09:00" with the 24-hour setting); "" for null.
     */
    public static String toShortTimeString(Date date) {
        if (date == null) {
            return "";
        }
        return android.text.format.DateFormat.getTimeFormat(App.AppContext).format(date);
    }

    public static String toShortDateTimeString(Date date) {
        if (date == null) {
            return "";
        }
        return toShortDateString(date) + " " + toShortTimeString(date);
    }

    /**
     * The time alone for a date that is today, otherwise the short date.
     */
    public static String toShortDateOrTimeString(Date date) {
        if (date == null) {
            return "";
        }
        return DateUtils.isToday(date.getTime()) ? toShortTimeString(date) : toShortDateString(date);
    }

    /**
     * The device's long date format (e.g. "January 2, 2024"); "" for null.
     */
    public static String toLongDateString(Date date) {
        if (date == null) {
            return "";
        }
        return android.text.format.DateFormat.getLongDateFormat(App.AppContext).format(date);
    }

    /**
     * A precise, locale-independent form for logs, e.g. "2024-01-02 09:00:00.000 -0700".
     */
    public static String toFormattedDateString(Date date) {
        if (date == null) {
            return "null";
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US).format(date);
    }

    /**
     * Local time with its UTC offset, e.g. "2024-01-02T09:00:00-07:00".
     */
    public static String toISO8601DateTimeString(Date date) {
        if (date == null) {
            return null;
        }
        String s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(date);
        // "+hhmm" becomes "+hh:mm"
        return s.substring(0, s.length() - 2) + ":" + s.substring(s.length() - 2);
    }
}
