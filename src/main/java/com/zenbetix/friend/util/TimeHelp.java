/*
 * Turns a millisecond timestamp into a Chinese relative-time label, measured against the current
 * clock. A different year gives a full date and more than seven days gives month and day. One to
 * seven days gives a day count, and the same day gives hours, minutes or "刚刚".
 */
package com.zenbetix.friend.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * description: 时间帮助类
 */
public class TimeHelp {
    /**
     * 传入毫秒时间戳
     */
    public static String format(long timestamp) {
        return format(new Date(timestamp));
    }

    /**
     * Reads the current year, day, hour, minute and second before setTime, because setTime
     * overwrites the same Calendar with the target time.
     */
    private static String format(Date date) {
        Calendar c = Calendar.getInstance();
        int yearNow = c.get(Calendar.YEAR);
        int dayOfYearNow = c.get(Calendar.DAY_OF_YEAR);
        int hourNow = c.get(Calendar.HOUR_OF_DAY);
        int minNow = c.get(Calendar.MINUTE);
        int secondNow = c.get(Calendar.SECOND);
        c.setTime(date);
        if (yearNow != c.get(Calendar.YEAR)) {
            return new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault()).format(date);
        }
        // Day distance is only meaningful within the same year. A future time gives a negative
        // value, falls through to the same-day branch and usually ends as "刚刚".
        int distance = dayOfYearNow - c.get(Calendar.DAY_OF_YEAR);
        if (distance > 7) {
            return new SimpleDateFormat("MM月dd日", Locale.getDefault()).format(date);
        } else if (distance > 0) {
            return distance == 1 ? "昨天" : distance + "天前";
        } else {
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int min = c.get(Calendar.MINUTE);
            distance = hourNow - hour;
            if (distance > 0) {
                // A partial hour is not counted. With now at 10:05, 09:50 gives distance 1 and
                // minNow 5 < 50, so the result is 60-50+5 = 15分钟前. 08:50 gives distance 2, so the
                // result is 1小时前.
                return minNow < min ? (distance == 1 ? 60 - min + minNow + "分钟前" : distance - 1 + "小时前") : distance + "小时前";
            } else {
                int second = c.get(Calendar.SECOND);
                distance = minNow - min;
                return distance > 0 ? (secondNow < second ? distance == 1 ? "刚刚" : distance - 1 + "分钟前" : distance + "分钟前") : "刚刚";
            }
        }
    }
}
