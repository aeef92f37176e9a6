package com.wn.wnbase.util;

import android.content.Context;
import android.text.format.DateUtils;

import com.wn.customer.R;

import java.lang.ref.SoftReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * 日付ユーティリティクラス
 */
public class DateUtil {

  /* Time zone setting */
  private static TimeZone primaryTimeZone;

  private static TimeZone secondaryTimeZone;

  private static final TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");

  /**
   * Convert the specified time to a java Date object.
   * 
   * @param millis
   *          the time in milliseconds
   * @return a new java Date object
   */
  public static Date millisToDate(long millis) {
    Date date = new Date();
    date.setTime(millis);
    return date;
  }

  /**
   * Get a formatted string to represent the date. The specified format is a string such as
   * "dd/MM/yyyy HH:mm:ss". Could use such as yyyy/MM/dd/hh:mm:ss'Z' for specific system.
   * 
   * @param millis
   * @param format
   * @return Formatted date string.
   */
  public static String formatMillis(long millis, String format) {
    Date date = new Date();
    date.setTime(millis);
    // A new formatter is made on each call, using the default locale and the device zone rather
    // than the zones set by setTimeZones.
    SimpleDateFormat sdf = new SimpleDateFormat(format);
    // Using default time zone.
    sdf.setTimeZone(TimeZone.getDefault());

    return sdf.format(date);
  }

  /**
   * Get the current time in milliseconds since 01/01/1970
   */
  public static long now() {
    return new Date().getTime();
  }

  /**
   * Convert the specified Date to its time in milliseconds since 01/01/1970.
   * 
   * @param date
   *          a date
   * @return the number of milliseconds since January 1, 1970
   */
  public static long toMillis(Date date) {
    return date.getTime();
  }

  /**
   * 時刻を整形する
   * @param time 時刻
   * @param context コンテキスト
   * @return 時刻のテキスト
   */
  public static String formatRelativeTime(long time, Context context) {

    // Seconds are converted to milliseconds.
    if (time < 1000000000000L) {
      // Any value below 10^12 is taken as seconds, e.g. 1400000000 becomes 1400000000000 ms. A
      // millisecond value under that threshold is also multiplied.
      time *= 1000;
    }

    long now = System.currentTimeMillis();
    String dateTime = null;

    // Future or non-positive times give null, and callers must handle it.
    if (time > now || time <= 0) {
      dateTime = null; // invalid date.
    } else {
      final long diff = now - time;
      // just now
      if (diff < DateUtils.MINUTE_IN_MILLIS) {
        dateTime = context.getString(R.string.just_now);
        // a minute ago
      } else if (diff < 2 * DateUtils.MINUTE_IN_MILLIS) {
        dateTime = context.getString(R.string.a_minute_ago);
        // the last 50 minutes
      } else if (diff < 50 * DateUtils.MINUTE_IN_MILLIS) {
        // Integer division truncates, e.g. a diff of 125000 ms shows "2" followed by the minutes
        // text. Diffs from 50 to 89 minutes fall to the next branch.
        dateTime = diff / DateUtils.MINUTE_IN_MILLIS + " " + context.getString(R.string.minutes_ago);
        // an hour ago
      } else if (diff < 90 * DateUtils.MINUTE_IN_MILLIS) {
        dateTime = context.getString(R.string.an_hour_ago);
        // the last 24 hours
      } else if (diff < 24 * DateUtils.HOUR_IN_MILLIS) {
        // Starts at 90 minutes, so a diff of 100 minutes gives 100 / 60 = 1.
        dateTime = diff / DateUtils.HOUR_IN_MILLIS  + " " + context.getString(R.string.hours_ago);
        // yesterday
      } else if (diff < 48 * DateUtils.HOUR_IN_MILLIS) {
        dateTime = context.getString(R.string.yesterday);
        // days ago
      } else {
        // Whole days, truncated, e.g. 50 hours gives 50 / 24 = 2.
        dateTime = diff / DateUtils.DAY_IN_MILLIS + " " + context.getString(R.string.days_ago);
      }
    }
    return dateTime;
  }


  /**
   * Setup the time zone for parsing and formatting. The primary timezone is used to parse date
   * text as Date objects. The secondary timezone is used to format dates as text.
   * 
   * <p>"USE_LOCAL" selects the default time zone of the device. If the secondary is null,
   * the primary is used for both.
   * 
   * @param primary String
   *          key of time zone settings.
   * @param secondary String
   *          key of time zone.
   * @throws IllegalArgumentException
   *           if the primary time zone cannot be found.
   */
  public static void setTimeZones(String primary, String secondary) throws IllegalArgumentException {
    // A null secondary key reuses the primary key, so both roles get the same zone.
    secondary = (secondary != null) ? secondary : primary;
    if ("USE_LOCAL".equals(secondary)) {
      secondaryTimeZone = TimeZone.getDefault();
    } else {
      // TimeZone.getTimeZone returns GMT for an unrecognised ID, not null.
      secondaryTimeZone = TimeZone.getTimeZone(secondary);
    }

    if ("USE_LOCAL".equals(primary)) {
      primaryTimeZone = TimeZone.getDefault();
    } else {
      primaryTimeZone = TimeZone.getTimeZone(primary);
    }
    if (primaryTimeZone == null) {
      throw new IllegalArgumentException("Cannot find the timezone: " + primary);
    }
  }

  /**
   * Parse a date with a single format.
   */
  public static Date parseDate(String dateString, String format) {
    return parseDateWithFormats(dateString, new String[]{format});
  }

  /**
   * Parse a date among the array of date formats that match the given date.
   */
  public static Date parseDateWithFormats(String dateString, String[] formats) {
    return parseDateWithFormats(dateString, formats, null, Locale.US);
  }

  /**
   * Parse a date among the array of date formats, trying each format until one
   * meets the time string. Returns null if no format matches. Unless a time zone
   * is given, set up the time zones with setTimeZones(String, String) before
   * calling this method.
   */
  public static Date parseDateWithFormats(String dateString, String[] formats, String timeZone, Locale locale) {

    // Formats are tried in order, and the first that parses wins. DateFormat.parse does not need
    // to consume the whole string, so an earlier, shorter pattern can match a longer input.
    for (String formatString : formats) {
      if (StringUtils.isEmpty(formatString)) {
        continue;
      }
      try {
        DateFormat df = getDateFormat(formatString, timeZone, locale);
        return df.parse(dateString);
      }
      catch (IllegalArgumentException e) {
        // A bad or empty pattern ends the loop with an exception rather than moving on to the next
        // format. The IllegalStateException for a missing zone is not caught here.
        throw new IllegalArgumentException(e);
      }
      catch (ParseException e) {
        // Next format.
      }
    }
    // Reached when no format matched, or when the array holds only empty entries or none at all.
    return null;
  }

  /**
   * Convert the date object into the specified date time representation.
   * 
   * @param date
   *          java.util.Date
   * @param formatString
   *          formatting string defined in 
   *          java.text.SimpleDateFormat, an empty string gives null.
   * @param timeZone
   *          the timezone id, a null stands for use the secondary timezone id.
   * @param locale
   *          Locale
   * @param toUpperCase
   *          whether to convert the result to uppercase, or to lowercase mode.
   * @return The formatted date-time string.
   */
  public static String formatDate(Date date, String formatString, String timeZone, Locale locale, boolean toUpperCase) {
    // Returns null before any zone lookup, so an unset zone raises no error here.
    if (date == null || StringUtils.isEmpty(formatString)) {
      return null;
    }

    DateFormat df = getFallbackDateFormat(formatString, timeZone, locale);
    String s = df.format(date);
    // Affects the whole output, including month and day names, e.g. "Mar" becomes "MAR" or "mar".
    return changeCase(s,toUpperCase);
  }

  /**
   * Returns SimpleDateFormat object, created by the specified formatString
   * and locale, promoting timezone's setting.
   * 
   * @param formatString the format string
   * @param timeZone
   * @param locale
   * @return the date format
   */
  public static DateFormat getDateFormat(String formatString, String timeZone, Locale locale) {
    return createDateFormat(formatString, timeZone, locale, true);
  }

  /**
   * Returns secondary SimpleDateFormat object, created by the specified formatString
   * and locale, promoting timezone's setting.
   * 
   * @param formatString the format string
   * @param timeZone
   * @param locale
   * @return the date format
   */
  public static DateFormat getFallbackDateFormat(String formatString, String timeZone, Locale locale) {
    return createDateFormat(formatString, timeZone, locale, false);
  }

  /**
   * Helper method to create a new Date formatter promoting timezone's setting.
   * 
   * @param formatString the format string
   * @param timeZone
   * @param locale
   * @return the date format
   */
  private static DateFormat createDateFormat(String formatString, String timeZone, Locale locale, boolean isPrimary) {
    if (StringUtils.isEmpty(formatString)) {
      throw new IllegalArgumentException("format string is null");
    }

    final TimeZone tz;
    if (timeZone != null) {
      // Matches "LOCAL" ignoring case here, while setTimeZones expects the exact key "USE_LOCAL".
      if ("LOCAL".equalsIgnoreCase(timeZone)) {
        tz = TimeZone.getDefault();
      } else {
        tz = TimeZone.getTimeZone(timeZone);
      }
    } else if (secondaryTimeZone != null && !isPrimary) {
      // Cloned so the formatter never holds the shared static zone instance.
      tz = (TimeZone)secondaryTimeZone.clone();
    } else if (primaryTimeZone != null && isPrimary) {
      tz = (TimeZone)primaryTimeZone.clone();
    } else {
      // There is no cross-fallback. Formatting needs the secondary zone and parsing needs the
      // primary; before setTimeZones runs, both fail here unless a zone is passed.
      throw new IllegalStateException("time zone is null.");
    }
    // The returned format is cached and shared by later calls on this thread, so callers must not
    // reconfigure it or pass it to another thread.
    return DateFormatCache.getFormat(formatString, tz, locale);
  }

  /**
   * Change the case for String.
   * @param str the string to be changed case.
   * @param toUpperCase if true change to upper case, otherwise change to lower case
   * @return <code>str.toUpperCase()</code> or <code>str.toLowerCase()</code>.
   */
  private static String changeCase(String str, boolean toUpperCase) {
    return (str != null ?
        (toUpperCase ? str.toUpperCase() : str.toLowerCase())
        : null);
  }

  /**
   * Helper class to cache DateFormat instances per thread.
   * 
   */
  static final class DateFormatCache {

    /** Cache Map refers SoftReference. */
    private static final ThreadLocal<SoftReference<Map<String, SimpleDateFormat>>> formatCache =
        new ThreadLocal<SoftReference<Map<String, SimpleDateFormat>>>() {
          @Override
          protected SoftReference<Map<String, SimpleDateFormat>> initialValue() {
            return createMap();
          }

          protected SoftReference<Map<String, SimpleDateFormat>> createMap(){
            return new SoftReference<Map<String, SimpleDateFormat>>(new HashMap<String, SimpleDateFormat>());
          };

        };

    /**
     * Get an instance of SimpleDateFormat by pattern arguments.
     */
    public static SimpleDateFormat getFormat(String pattern, TimeZone timeZone, Locale locale) {
      // Get cache map hard reference.
      Map<String, SimpleDateFormat> cacheMap;
      // The soft reference may be cleared under memory pressure. A fresh map is then stored, and
      // the local variable keeps it reachable for this call.
      if ((cacheMap = formatCache.get().get()) == null) {
        formatCache.set(new SoftReference<Map<String, SimpleDateFormat>>(cacheMap = new HashMap<String, SimpleDateFormat>()));
      }

      // Plain concatenation with no separator, e.g. "yyyy", "GMT" and "en_US" give "yyyyGMTen_US".
      final String key = pattern + timeZone.getID() + locale.toString();
      SimpleDateFormat dateFormat = cacheMap.get(key);
      if (dateFormat == null) {
        // SimpleDateFormat is not thread-safe, which is why instances are cached per thread rather
        // than globally.
        dateFormat = new SimpleDateFormat(pattern, locale);
        dateFormat.setTimeZone(timeZone);
        cacheMap.put(key, dateFormat);
      }
      return dateFormat;
    }
  }

  /**
   * Add to the specified date field either positive or negative day,
   * month, or year value.
   * @param date The date to be added.
   * @param field The date field, Calendar.DATE, Calendar.MONTH,
   * or Calendar.YEAR etc.
   * @param value The value to be added to the date, For example, 1 will add one year to
   * the date, -2 will minus two months to the date.
   * return A new modified date obeject.
   */
  public static Date addToDate(Date date, int field, int value) {
    // Uses the default zone. add() carries into larger fields, e.g. day 31 plus one day moves to
    // day 1 of the next month.
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    cal.add(field, value);
    return cal.getTime();
  }

  /**
   * 現在時刻の昼夜設定を取得(DEFAULT=day)
   * @return day/nightのテキスト
   */
  public static String getDayNightMode() {
    final SimpleDateFormat sdfUp = new SimpleDateFormat("yyyyMMdd");
    final SimpleDateFormat sdfDown = new SimpleDateFormat("yyyyMMddHHmmss");
    String dayNightMode = "day";
    // 基準時刻
    final String TO_TIME_1 = "080000";
    final String TO_TIME_2 = "220000";

    Date nextDay = addToDate(new Date(), Calendar.DAY_OF_MONTH, 1);
    Date prevDay = addToDate(new Date(), Calendar.DAY_OF_MONTH, -1);

    // 今日
    String sToday = sdfUp.format(new Date());
    // 明日
    String sNextDay = sdfUp.format(nextDay);
    // 昨日
    String sPrevDay = sdfUp.format(prevDay);

    StringBuffer time1 = new StringBuffer();
    time1.append(sToday).append(TO_TIME_1);
    StringBuffer time2 = new StringBuffer();
    time2.append(sToday).append(TO_TIME_2);
    StringBuffer time3 = new StringBuffer();
    time3.append(sNextDay).append(TO_TIME_1);
    StringBuffer time4 = new StringBuffer();
    time4.append(sPrevDay).append(TO_TIME_2);

    // Each value is a fixed-width 14-digit yyyyMMddHHmmss number, so numeric order matches time
    // order, and it fits in a long.
    long iBaseTime1 = Long.valueOf(time1.toString());
    long iBaseTime2 = Long.valueOf(time2.toString());
    long iBaseTime3 = Long.valueOf(time3.toString());
    long iBaseTime4 = Long.valueOf(time4.toString());
    // 現在時刻
    String strNow = sdfDown.format(new Date());
    long lNow = Long.valueOf(strNow);

    // From 08:00:00 to 22:00:00 today, both inclusive, is day.
    if (iBaseTime1 <= lNow && lNow <= iBaseTime2) {
      dayNightMode = "day";
    } else if (lNow < iBaseTime1) {
      if (iBaseTime4 <= lNow) {
        dayNightMode = "night";
      }
    } else if (iBaseTime2 <= lNow && lNow < iBaseTime3) {
      dayNightMode = "night";
    }
    return dayNightMode;
  }
}
