package com.draviza.sdk.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtil {

    /**
     * These patterns are passed to formatDate, parseDate and parseAndFormat; the ones containing 月
     * and 日 produce Chinese month-day text such as 09月25日.
     */
    public final static String PATTERN_YEAR_MONTH = "yyyy-MM";
    public final static String PATTERN_DATE = "yyyy-MM-dd";
    public final static String PATTERN_DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    public final static String PATTERN_DATE_MINUTE = "yyyy-MM-dd HH:mm";
    public final static String PATTERN_MONTH_DAY = "MM月dd日";
    public final static String PATTERN_MONTH_DAY_TIME = "MM月dd日 HH:mm";
    public final static String PATTERN_DAY_TIME = "dd日 HH:mm";
    public final static String PATTERN_TIME = "HH:mm";
    public final static String PATTERN_SECOND = "ss";
    public final static String PATTERN_DOT_MINUTE = "yyyy.MM.dd HH:mm";
    public final static String PATTERN_HOUR_ID = "yyyyMMddHH";

    /**
     * Buckets the age of date by local calendar days rather than elapsed 24-hour spans, then picks
     * the coarsest fitting unit: minutes or hours for today, 昨天, 前天, days up to 6, weeks up to 3,
     * months up to 5, 半年前 for month 6, and a yyyy-MM-dd date beyond that; null gives "".
     */
    public static String formatRelativeTime(Date date) {
        if (date == null) return "";

        long fileDate = date.getTime();
        Date today = Calendar.getInstance().getTime();
        long todayTime = today.getTime();

        long deltaMillis = todayTime - fileDate;

        // Adding the zone offset before dividing by the milliseconds in a day gives a local day
        // number, so 23:50 yesterday and 00:10 today differ by 1 and yield 昨天 although only twenty
        // minutes passed.
        long fileDay  = (fileDate + TimeZone.getDefault().getOffset(fileDate)) / (24*60*60*1000);
        long todayDay = (todayTime + TimeZone.getDefault().getOffset(todayTime)) / (24*60*60*1000);
        int days = (int) (todayDay - fileDay);
        if (days == 0) {
            // 今天
            int hours = (int) (deltaMillis / (60 * 60 * 1000));
            // Within the same local day the hour count is elapsed time, truncated, so 2 h 59 min
            // ago reads 2小时前.
            if (hours == 0) {
                // N分钟前
                long minutes = Math.max((deltaMillis / (60 * 1000)), 1);
                return minutes + "分钟前";
            } else {
                // N小时前
                return hours + "小时前";
            }
        } else if (days == 1) {
            // 昨天
            return "昨天";
        } else if (days == 2) {
            // 前天
            return "前天";
        } else if (days > 2 && days < 7) {
            // N天前
            return days + "天前";
        } else {
            // 一周外
            int weeks = days / 7;
            // Weeks are whole days divided by 7, so 7 to 27 days give 1 to 3 weeks.
            if (weeks < 4) {
                // N周前
                return weeks + "周前";
            } else {
                // A month is taken as four weeks: 60 days give 8 weeks and 2个月前; 168 to 195 days
                // give month 6 and 半年前, and 196 days or more fall through to the full date.
                int months = weeks / 4;
                if (months < 6) {
                    // N个月前
                    return months + "个月前";
                } else if (months == 6) {
                    return "半年前";
                } else {
                    // yyyy-MM-dd
                    return formatDate(date, PATTERN_DATE);
                }
            }
        }
    }

    /**
     * 格式化最近3天的时间，大于3天，使用yyyy-MM-dd格式
     */
    public static String formatRecentTime(Date date) {
        if (date == null) return "";

        long fileDate = date.getTime();
        Date today = Calendar.getInstance().getTime();
        long todayTime = today.getTime();

        long deltaMillis = todayTime - fileDate;

        // Unlike formatRelativeTime, days here is elapsed milliseconds divided by a full day, so
        // 30 hours ago gives 1天前 even if that was two calendar days back, and 23 hours ago stays
        // in the hours branch.
        int days = (int) (deltaMillis / (24*60*60*1000));
        if (days == 0) {
            // 今天
            int hours = (int) (deltaMillis / (60 * 60 * 1000));
            if (hours == 0) {
                // N分钟前
                long minutes = Math.max((deltaMillis / (60 * 1000)), 1);
                return minutes + "分钟前";
            } else {
                // N小时前
                return hours + "小时前";
            }
        } else if (days >= 1 && days <= 3) {
            // N天前
            return days + "天前";
        } else {
            // Four or more elapsed days (96 hours and up) fall back to the yyyy-MM-dd date.
            return formatDate(date, PATTERN_DATE);
        }
    }

    public static Date now() {
        return new Date();
    }

    /**
     * Returns midnight on the first day of date's month in the default zone; date must be
     * non-null.
     */
    public static Date getMonthStart(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Counts month boundaries from the year and month fields only, ignoring days: the last day of
     * one month to the first of the next gives 1, or 2 with inclusive set, and an end before the
     * start gives a negative result.
     */
    public static int monthsBetween(Date startDate, Date endDate, boolean inclusive) {
        Calendar startCal = Calendar.getInstance();
        startCal.setTime(startDate);
        int startYear = startCal.get(Calendar.YEAR);
        int startMonth = startCal.get(Calendar.MONTH);

        Calendar endCal = Calendar.getInstance();
        endCal.setTime(endDate);
        int endYear = endCal.get(Calendar.YEAR);
        int endMonth = endCal.get(Calendar.MONTH);

        return endMonth - startMonth + (endYear - startYear) * 12 + (inclusive ? 1 : 0);
    }

    /**
     * @param inclusive 是否包括结束日期
     */
    public static int yearsBetween(Date startDate, Date endDate, boolean inclusive) {
        // Stays 0 when either date is null; otherwise only year fields count, so December to the
        // following January gives 1, or 2 with inclusive.
        int years = 0;
        if (endDate != null && startDate != null) {
            Calendar startCal = Calendar.getInstance();
            startCal.setTime(startDate);
            int startYear = startCal.get(Calendar.YEAR);
            Calendar endCal = Calendar.getInstance();
            endCal.setTime(endDate);
            int endYear = endCal.get(Calendar.YEAR);
            years = endYear - startYear + (inclusive ? 1 : 0);
        }
        return years;
    }

    /**
     * A new SimpleDateFormat is built on every call, so no formatter instance is shared between
     * threads; a null time yields "", not null.
     */
    public static String formatDate(Date time, String pattern) {
        if (time == null) {
            return "";
        }

        return new SimpleDateFormat(pattern).format(time);
    }

    /**
     * timeMs is epoch milliseconds, unlike toDate, which takes seconds.
     */
    public static String formatTime(long timeMs, String pattern) {
        return formatDate(new Date(timeMs), pattern);
    }

    /**
     * 日期格式化
     */
    public static String parseAndFormat(String timeStr, String patternFrom, String patternTo) {
        // parseDate yields null on a parse failure, so this returns null rather than the "" that
        // formatDate gives for a null Date.
        Date time = parseDate(timeStr, patternFrom);
        if (time != null) {
            return formatDate(time, patternTo);
        }
        return null;
    }

    /**
     * 时间范围显示（非今年的起始日期带年份）
     * <p/>
     * [1]同一天，显示：09月25日
     * [2]同一年内不同天，显示：09月25日-09月30日
     * [3]不同年，显示：2014年07月25日-2015年09月30日
     */
    public static String formatDateRange(Date start, Date end) {
        // Stays "" when either bound is null.
        String result = "";
        StringBuilder sb = new StringBuilder();
        if (start != null && end != null) {
            // The start shows a year only when it lies outside the current year, the end of a
            // same-year range never shows one, and ranges across years always show both.
            if (isSameDay(start, end)) {
                // 同一天
                if (isThisYear(start)) {
                    // The same-day patterns end with a space, which stays in the returned text.
                    sb.append(formatDate(start, "MM月dd日 "));
                } else {
                    sb.append(formatDate(start, "yyyy年MM月dd日 "));
                }
            } else if (isSameYear(start, end)) {
                // 同一年
                if (isThisYear(start)) {
                    sb.append(formatDate(start, "MM月dd日" + "-"));
                } else {
                    sb.append(formatDate(start, "yyyy年MM月dd日" + "-"));
                }
                sb.append(formatDate(end, "MM月dd日"));
            } else {
                // 不同年
                sb.append(formatDate(start, "yyyy年MM月dd日" + "-"));
                sb.append(formatDate(end, "yyyy年MM月dd日"));
            }

            result = sb.toString();
        }

        return result;
    }

    /**
     * Compares against the current clock reading; a null date gives false through isSameDay.
     */
    public static boolean isToday(Date date) {
        return isSameDay(now(), date);
    }

    /**
     * Does the same midnight-on-day-one computation as getMonthStart, returned as epoch
     * milliseconds, with 0 standing for a null monthDate.
     */
    public static long getMonthStartMillis(Date monthDate) {
        if (null != monthDate) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(monthDate);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            return cal.getTimeInMillis();
        }
        return 0;
    }

    /**
     * 是否同一年
     */
    public static boolean isSameYear(Date a, Date b) {
        boolean same = false;

        // A null on either side yields false, as in the other is* comparisons.
        if (null != a && null != b) {
            Calendar ca = Calendar.getInstance();
            ca.setTime(a);
            Calendar cb = Calendar.getInstance();
            cb.setTime(b);

            if (ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR)) {
                same = true;
            }
        }
        return same;
    }

    /**
     * 是否今年
     */
    public static boolean isThisYear(Date date) {
        boolean same = false;

        if (null != date) {
            Calendar ca = Calendar.getInstance();
            ca.setTime(date);
            Calendar cb = Calendar.getInstance();
            // The comparison is against the year of the current clock reading in the default zone.
            cb.setTime(new Date());

            if (ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR)) {
                same = true;
            }
        }
        return same;
    }

    /**
     * 是否同一月
     */
    public static boolean isSameMonth(Date a, Date b) {
        boolean same = false;

        if (null != a && null != b) {
            Calendar ca = Calendar.getInstance();
            ca.setTime(a);
            Calendar cb = Calendar.getInstance();
            cb.setTime(b);

            if (ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR)
                    && ca.get(Calendar.MONTH) == cb.get(Calendar.MONTH)) {
                same = true;
            }
        }
        return same;
    }

    /**
     * 是否同一天
     */
    public static boolean isSameDay(Date a, Date b) {
        boolean same = false;

        if (null != a && null != b) {
            Calendar ca = Calendar.getInstance();
            ca.setTime(a);
            Calendar cb = Calendar.getInstance();
            cb.setTime(b);

            // Year together with day-of-year identifies one calendar day, so two times on the same
            // local date compare equal whatever their hours.
            if (ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR)
                    && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR)
                    && ca.get(Calendar.MONTH) == cb.get(Calendar.MONTH)) {
                same = true;
            }
        }
        return same;
    }

    /**
     * 是否在前后之间（按年月比较）
     */
    public static boolean isBetween(Date targetDate, Date afterDate, Date beforeDate) {
        // Both bounds are exclusive at month granularity: with afterDate in March and beforeDate
        // in June, April and May give true while March and June give false; any null gives false.
        if (null != targetDate && null != afterDate && null != beforeDate) {
            return isYearMonthBefore(targetDate, beforeDate) && isMonthAfter(targetDate,
                    afterDate);
        }
        return false;
    }

    /**
     * 是否在...之前(年月)
     */
    public static boolean isYearMonthBefore(Date a, Date b) {
        boolean before = false;

        if (null != a && null != b) {
            Calendar ca = Calendar.getInstance();
            ca.setTime(a);
            Calendar cb = Calendar.getInstance();
            cb.setTime(b);

            // An earlier year wins outright; within the same year only an earlier month counts, so
            // the same month is not before.
            if (ca.get(Calendar.YEAR) <= cb.get(Calendar.YEAR)) {
                if (ca.get(Calendar.YEAR) < cb.get(Calendar.YEAR)) {
                    before = true;
                } else if (ca.get(Calendar.MONTH) < cb.get(Calendar.MONTH)) {
                    before = true;
                }
            }
        }

        return before;
    }

    public static boolean isMonthAfter(Date a, Date b) {
        // True when a's year-month is strictly later than b's, meaning neither the same month nor
        // earlier.
        return null != a && null != b && !isSameMonth(a, b) && !isYearMonthBefore(a, b);
    }

    /**
     * Parse failures are printed and become a null return; a fresh SimpleDateFormat is built for
     * each call.
     */
    public static Date parseDate(String timeStr, String pattern) {
        Date time = null;
        try {
            time = new SimpleDateFormat(pattern).parse(timeStr);
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        return time;
    }

    public static Duration toDuration(long millis) {
        return new Duration(millis);
    }

    /**
     * A mutable millisecond span in which each part getter takes the remainder below the next
     * larger unit, so 90,061,000 ms reads as 1 day, 1 hour, 1 minute and 1 second, while getMillis
     * and getTotalSeconds report the whole span.
     */
    public static class Duration {
        private long millis;

        private Duration(long millis) {
            this.millis = millis;
        }

        public void add(long millis) {
            this.millis += millis;
        }

        public long getMillis() {
            return millis;
        }

        public long getDays() {
            return millis / (24 * 60 * 60 * 1000);
        }

        public int getHours() {
            // The remainder of a day always fits in an int, so this narrowing cast loses nothing.
            int millis = (int) (this.millis % (24 * 60 * 60 * 1000));
            return millis / (60 * 60 * 1000);
        }

        public int getMinutes() {
            int millis = (int) (this.millis % (60 * 60 * 1000));
            return millis / (60 * 1000);
        }

        public int getSeconds() {
            int millis = (int) (this.millis % (60 * 1000));
            return millis / 1000;
        }

        public int getTotalSeconds() {
            return (int) (this.millis / 1000);
        }

        /**
         * Joins only non-zero parts, so the example span gives 1天1小时1分钟; seconds are never shown,
         * and a span under one minute gives "".
         */
        public String describe() {
            StringBuilder builder = new StringBuilder();
            if (getDays() > 0) {
                builder.append(getDays());
                builder.append("天");
            }
            if (getHours() > 0) {
                builder.append(getHours());
                builder.append("小时");
            }
            if (getMinutes() > 0) {
                builder.append(getMinutes());
                builder.append("分钟");
            }
            return builder.toString();
        }
    }

    /**
     * seconds are epoch seconds, scaled by 1000 for Date's millisecond constructor.
     */
    public static Date toDate(long seconds) {
        return new Date(1000 * seconds);
    }

    /**
     * time is in epoch seconds because it passes through toDate.
     */
    public static String getWeekdayName(long time) {
        String[] weekday = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(toDate(time));
        // DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), so subtracting 1 indexes the array
        // from 周日 to 周六.
        int index = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        if (index < 0) {
            index = 0;
        }
        return weekday[index];
    }

    /**
     * Returns a Calendar in the default zone and locale, set to date.
     */
    public static Calendar toCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

}
