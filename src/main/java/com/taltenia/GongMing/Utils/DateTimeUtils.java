/*
 * Converts between date-time strings, Date and Timestamp values using shared static formatters,
 * mainly the "yyyy-MM-dd HH:mm:ss" pattern in df. Parsing helpers return the current time or null
 * instead of throwing, and display helpers build short comment and card labels. The comment label
 * relies on isToday to decide whether to drop the clock time.
 */
package com.taltenia.GongMing.Utils;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimeUtils {
    public static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static SimpleDateFormat df_comment = new SimpleDateFormat("MM-dd HH:mm");
    public static SimpleDateFormat df_card_lefttime = new SimpleDateFormat("yyyy\n/\nMM\n/\ndd");
    /**
     * Fixed reference instant in epoch milliseconds that getUniqueTimeIntervalByHour counts hours
     * from.
     */
    public static long uniqueDate = new Date(1420041600000l).getTime();

    public static boolean isValidDateTime(String theDate){
        if(theDate==null) {
            return false;
        }
        Date date=null;
        try {
            date=df.parse(theDate);
        } catch (ParseException e) {
            return false;
        }
        if(date!=null){
            return true;
        }else{
            return false;
        }
    }

    public static String getCurrentTime(){
        return df.format(new Date());
    }
    //"2015-10-20 12:19:5"
    public static String[] getDatePara(String date){
        // Keeps the text before the first space and splits it on hyphens; input with no space is
        // split whole.
        return  date.split(" ")[0].split("-");
    }

    public static double getUniqueTimeIntervalByHour(){
        // Long division truncates before widening to double, so a 5,400,000 ms gap gives 1.0, not
        // 1.5.
        return (new Date().getTime() - uniqueDate)/1000/60/60;
    }

    public static Timestamp currentTimestamp(){
        return new Timestamp(System.currentTimeMillis());
    }

    /**
     * Never returns null: null or unparseable input yields the current time.
     */
    public static Timestamp timestampFromString(String date){
        if(!isValidDateTime(date)) {
            return currentTimestamp();
        }else{
            Date ts_date=null;
            try {
                ts_date=df.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
                return currentTimestamp();
            }
            if(ts_date!=null){
                return new Timestamp(ts_date.getTime());
            }
            return currentTimestamp();
        }
    }

    public static Date dateFromString(String date){
        Date ts_date=null;
        try {
            ts_date=df.parse(date);
        } catch (ParseException e) {
            // Unparseable text gives null here, unlike the current-time fallback of
            // timestampFromString.
            return null;
        }
        return ts_date;
    }

    public static String stringFromDate(Date date){
        String string=null;
        try{
            string = df.format(date);
        }catch (Exception e){
            return null;
        }
        return string;
    }

    public static boolean isToday(Date date) {
        Calendar today   = Calendar.getInstance();
        today.setTime(new Date(System.currentTimeMillis()));
        Calendar msgDate = Calendar.getInstance();
        msgDate.setTime(date);
        // Matching year and day of year, both in the default time zone, means the date falls on
        // the current calendar day.
        if (msgDate.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && (msgDate.get(Calendar.DAY_OF_YEAR) - today.get(Calendar.DAY_OF_YEAR)) == 0) {
            return true;
        } else {
            return false;
        }
    }

    public static String getCommentTimeString(Date date){
        if(date==null){
            return null;
        }
        try {
            String result = df_comment.format(date);
            // For dates other than today only the MM-dd part is kept, so "10-20 12:19" becomes
            // "10-20".
            if(!isToday(date) && result!=null){
                String[] tmp = result.split(" ");
                if(tmp.length>0){
                    result = tmp[0];
                }
            }
            return result;
        }catch (Exception e){
            return null;
        }
    }

    public static String getCardLeftTime(Date date){
        if(date==null){
            return null;
        }
        try {
            // Puts year, month and day on separate lines, with a slash on its own line between
            // each.
            return df_card_lefttime.format(date);
        }catch (Exception e){
            return null;
        }
    }
}
