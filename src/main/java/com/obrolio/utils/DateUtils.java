/*
 * Static helpers on epoch milliseconds: day boundaries in the device zone or GMT, shifts by a
 * fixed 24-hour day, pattern formatting with a locale taken from LOCALES by the app's locale code,
 * an hours-and-minutes duration string and a mapping to DtWeekDay.
 */
package com.obrolio.utils;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.datatypes.DtWeekDay;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    /**
     * 24 h × 60 min × 60 s × 1000 ms; day shifts add this fixed amount, not a calendar day.
     */
    private static final long DAY_IN_MILLIS = 86400000L;

    /**
     * Maps short codes to locales; "default" and "en" both give the UK locale, and a code not
     * present yields null.
     */
    public static final HashMap<String, Locale> LOCALES = new HashMap<String, Locale>();

    static {

        LOCALES.put("de", Locale.GERMANY);

        LOCALES.put("default", Locale.UK);

        LOCALES.put("en", Locale.UK);
        LOCALES.put("es", new Locale("es", "ES"));
        LOCALES.put("fr", Locale.FRANCE);
        LOCALES.put("us", Locale.US);
        LOCALES.put("it", Locale.ITALY);
        LOCALES.put("eg", new Locale("ar", "EG"));

    }



    /**
     * Compares YEAR and DAY_OF_YEAR in the device zone, so 23:59 and 00:01 of the next day count
     * as different days.
     */
    public static boolean isSameDay(final Date date1, final Date date2) {
        final Calendar cal1 = Calendar.getInstance();
        final Calendar cal2 = Calendar.getInstance();
        cal1.setTime(date1);
        cal2.setTime(date2);
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }


    /**
     * Returns null on any failure instead of throwing, e.g. a null dateMilis or a bad pattern. Y
     * becomes y so the calendar year is used. Without a locale, a code missing from LOCALES gives
     * a null locale, which SimpleDateFormat rejects, so the result is null.
     */
    public static String formatDate(Long dateMilis, String pattern, Locale locale, TimeZone timeZone) {
        String result = null;
        try {

            pattern = pattern.replace("Y", "y");

            SimpleDateFormat sdf = null;
            if (locale != null) {
                sdf = new SimpleDateFormat(pattern, locale);
            } else {
                Locale usLocale = LOCALES.get(ObrolioLauncherApplication.getLocaleCode());
                sdf = new SimpleDateFormat(pattern, usLocale);
            }

            // A null timeZone leaves the formatter in the device zone.
            if (timeZone != null) {
                sdf.setTimeZone(timeZone);
            }

            result = sdf.format(new Date(dateMilis.longValue()));

        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    /**
     * Truncates seed to 00:00:00.000 of its day in the device zone, or in GMT when utc is true.
     */
    public static long startOfDay(final long seed, boolean utc) {
        final Calendar calendar;

        if (!utc) {
            calendar = Calendar.getInstance();
        } else {
            calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        }

        calendar.setTimeInMillis(seed);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static long startOfDay(final long seed) {
        return startOfDay(seed,false);
    }

    /**
     * Sets 23:59:59 but keeps seed's milliseconds, so a seed ending in .250 gives 23:59:59.250.
     */
    public static long endOfDay(final long seed) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(seed);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        return calendar.getTimeInMillis();
    }

    public static long startOfNextDay(final long seed){
        return startOfDay(seed + DateUtils.DAY_IN_MILLIS);
    }

    public static long startOfNextDay(final long seed, boolean utc){
        return startOfDay(seed + DateUtils.DAY_IN_MILLIS,utc);
    }

    public static long endOfNextDay(final long seed){
        return endOfDay(seed + DateUtils.DAY_IN_MILLIS);
    }

    /**
     * A negative numDays moves back in time; the Date wrap returns the same sum.
     */
    public static long addDays(long today, long numDays) {
        return new Date(today + numDays * DAY_IN_MILLIS).getTime();
    }

    public static String currentTimeZoneId() {
        return Calendar.getInstance().getTimeZone().getID();
    }

    /**
     * Whole seconds are split into hours and leftover minutes, e.g. 5,430,000 ms is 5430 s, 1 h
     * and 30 m, giving "1 h " + noTimeLabel + "30 m"; seconds are dropped.
     */
    public static String formatDuration(String noTimeLabel, long duration) {
        String hourCaption = " h ";
        String minuteCaption = " m";
        String result = "";

        long challengeTime = duration / 1000;
        long hours = ((challengeTime / 60) / 60);
        long minutes = (challengeTime / 60) % 60;

        result += hours + hourCaption + noTimeLabel + minutes + minuteCaption;

        return result;
    }

    /**
     * Uses the device zone; null comes only for a DAY_OF_WEEK outside Sunday to Saturday.
     */
    public static DtWeekDay.WeekDays weekDayOf(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                return DtWeekDay.WeekDays.SUNDAY;
            case Calendar.MONDAY:
                return DtWeekDay.WeekDays.MONDAY;
            case Calendar.TUESDAY:
                return DtWeekDay.WeekDays.TUESDAY;
            case Calendar.WEDNESDAY:
                return DtWeekDay.WeekDays.WEDNESDAY;
            case Calendar.THURSDAY:
                return DtWeekDay.WeekDays.THURSDAY;
            case Calendar.FRIDAY:
                return DtWeekDay.WeekDays.FRIDAY;
            case Calendar.SATURDAY:
                return DtWeekDay.WeekDays.SATURDAY;
            default:
                return null;
        }
    }
}
