package com.wn.wnbase.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Countdown arithmetic for the flash-sale and payment timers.
 */
public class TimeUtil {

    /**
     * Splits the time from one instant to another, both in milliseconds, into
     * {day, hour, minute, second}. A negative span gives all zeros.
     */
    public static int[] getTimeDifference(long fromMillis, long toMillis) {
        long seconds = Math.max(0, (toMillis - fromMillis) / 1000);
        int day = (int) (seconds / (24 * 3600));
        int hour = (int) (seconds % (24 * 3600) / 3600);
        int minute = (int) (seconds % 3600 / 60);
        int second = (int) (seconds % 60);
        return new int[]{day, hour, minute, second};
    }

    public static int[] splitDuration(long fromMillis, long toMillis) {
        return getTimeDifference(fromMillis, toMillis);
    }

    public static int[] getTimeDiff(long fromMillis, long toMillis) {
        return getTimeDifference(fromMillis, toMillis);
    }

    public static int[] formatTimeDiff(long fromMillis, long toMillis) {
        return getTimeDifference(fromMillis, toMillis);
    }

    public static int[] splitCountdown(long fromMillis, long toMillis) {
        return getTimeDifference(fromMillis, toMillis);
    }

    public static int[] splitTimeDiff(long fromMillis, long toMillis) {
        return getTimeDifference(fromMillis, toMillis);
    }

    public static int[] timeDiff(long fromMillis, long toMillis) {
        return getTimeDifference(fromMillis, toMillis);
    }

    public static int[] getPeriod(long fromMillis, long toMillis) {
        return getTimeDifference(fromMillis, toMillis);
    }

    public static int[] calcLeftTime(long fromMillis, long toMillis) {
        return getTimeDifference(fromMillis, toMillis);
    }

    public static int[] formatCountdown(long fromMillis, long toMillis) {
        return getTimeDifference(fromMillis, toMillis);
    }

    /**
     * Formats an instant given in the source zone as wall time of the target zone. An epoch
     * instant is the same in every zone, so only the target zone changes the text.
     */
    public static String formatTime(long millis, String sourceZone, String targetZone, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone(targetZone));
        return format.format(new Date(millis));
    }

    /** The current instant in epoch milliseconds; the same for every locale. */
    public static long getCurrentTimeMillis(Locale locale) {
        return System.currentTimeMillis();
    }

    /** Callers subtract this from an epoch instant to get the time left, so it is the current instant too. */
    public static long getTimeZoneOffset(Locale locale) {
        return getCurrentTimeMillis(locale);
    }
}
