/*
 * Formats dates as text: the current time captured at construction, a timestamp with seconds
 * trimmed to minutes, and a month padded to two digits.
 */
package com.peltarex.android.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间工具类
 */
public class TimeUtil {
    private SimpleDateFormat sdf;

    private Date date;

    /**
     * The time is taken once here, so repeated getNowTime calls on one instance all format the
     * same moment.
     */
    public TimeUtil() {
        date = new Date();
    }

    public String getNowTime(String timeStr) {
        sdf = new SimpleDateFormat(timeStr);

        return String.valueOf(sdf.format(date));
    }

    public static String timeParser(String timeTxt) {
        String timeAfterParser = "";
        // Null or empty input gives ""; text that does not parse, such as "12:00" with no date
        // part, is returned unchanged.
        if (!"".equals(timeTxt) && timeTxt != null) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                Date date = format.parse(timeTxt);
                timeAfterParser = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
            } catch (ParseException e) {
            	 timeAfterParser = timeTxt;
                e.printStackTrace();
            }
        }
        return timeAfterParser;
    }

    public static String switchMonth(int month) {
        // For example, 3 gives "03" and 12 gives "12"; 0 gives "00".
        if (month > 9) {
            return String.valueOf(month);
        } else {
            return "0" + String.valueOf(month);
        }
    }

}
