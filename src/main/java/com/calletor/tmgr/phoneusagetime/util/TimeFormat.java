/*
 * Splits a millisecond duration into days, hours, minutes and seconds by repeated division and
 * remainder. It then renders the result either as two display parts with leading zero units
 * omitted or as one compact string. For 3,725,000 ms that is 1h 2m 5s, giving {"1h", "2m 5s"} or
 * "1h:2m".
 */
package com.calletor.tmgr.phoneusagetime.util;

import android.text.format.DateUtils;

public class TimeFormat {

    public static String [] formatDurationParts(long millis){

        long days = millis / DateUtils.DAY_IN_MILLIS;
        long daysRem = millis % DateUtils.DAY_IN_MILLIS;
        long hours = daysRem / DateUtils.HOUR_IN_MILLIS;
        long hoursRem = daysRem  % DateUtils.HOUR_IN_MILLIS;
        long mins =  hoursRem / DateUtils.MINUTE_IN_MILLIS;
        long minsRem =  hoursRem % DateUtils.MINUTE_IN_MILLIS;
        long seconds = minsRem / DateUtils.SECOND_IN_MILLIS;


        String [] result = new String [] { "", "" };
        // Part 0 holds days and hours and is empty under an hour, while part 1 always has the
        // smaller units; 45,000 ms gives {"", "45s"}.
        if (days ==0 && hours == 0 && mins ==0){

            result[0]= "";
            result[1]= String.valueOf(seconds)+"s";

        }
        else if (days ==0 && hours == 0 ) {

            result[0]= "";
            result[1]= String.valueOf(mins)+"m " + String.valueOf(seconds)+"s";

        }
        else if (days ==0){

            result[0]= String.valueOf(hours)+"h";
            result[1]= String.valueOf(mins)+"m " + String.valueOf(seconds)+"s";

        }
        else{

            result[0]= String.valueOf(days)+"d "  + String.valueOf(hours)+"h";
            result[1]= String.valueOf(mins)+"m " + String.valueOf(seconds)+"s";

        }

        return result;
    }


    /**
     * Seconds are dropped, so anything under a minute gives "0m", and 90,000,000 ms gives
     * "1d:1h:0m".
     */
    public static String formatDuration(long millis){
        long days = millis / DateUtils.DAY_IN_MILLIS;
        long daysRem = millis % DateUtils.DAY_IN_MILLIS;
        long hours = daysRem / DateUtils.HOUR_IN_MILLIS;
        long hoursRem = daysRem  % DateUtils.HOUR_IN_MILLIS;
        long mins =  hoursRem / DateUtils.MINUTE_IN_MILLIS;
        long minsRem =  hoursRem % DateUtils.MINUTE_IN_MILLIS;
        long seconds = minsRem / DateUtils.SECOND_IN_MILLIS;

        if (days ==0 && hours == 0 && mins ==0){

            return "0m";

        }
        else if (days ==0 && hours == 0 ) {

            return String.valueOf(mins)+"m";

        }
        else if (days ==0){

            return String.valueOf(hours)+"h:"+String.valueOf(mins)+"m";

        }
        else{

            return String.valueOf(days)+"d:"  + String.valueOf(hours)+"h:"+ String.valueOf(mins)+"m";

        }
    }
}
